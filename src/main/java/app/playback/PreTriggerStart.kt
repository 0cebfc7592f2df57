package app.playback

/**
 * Loads the item at [index] for the pre-trigger.
 */
fun ZonePlayerImpl.preTriggerStart(index: Int) {
    // Delegates entirely to loadItemAt, passing index through without range checks here.
    loadItemAt(index)
}
