package app.playback

/**
 * Suspend wrapper that delegates straight to performScreenSyncAdvance on the same receiver.
 */
internal suspend fun ZonePlayerImpl.performScreenSyncAdvanceImpl() {
    performScreenSyncAdvance()
}
