package app.playback

// Coroutine body launched by ScreenStatusManager.sendHeartbeatAsync
internal suspend fun ScreenStatusManager.sendHeartbeatCoroutine(screenId: String) {
    // Delegates directly; any exception from sendHeartbeat reaches the launching coroutine.
    sendHeartbeat(screenId)
}
