/*
 * Lists the playback states as a sealed set, so a `when` over them can cover every case. Progress,
 * buffering and download details travel inside each state.
 */
package app.playback

sealed class PlaybackState {
    object Idle : PlaybackState()
    data class Loading(val contentId: String) : PlaybackState()
    data class Ready(val contentId: String) : PlaybackState()
    data class Playing(val contentId: String, val position: Long, val duration: Long) :
        PlaybackState()
    data class Buffering(val contentId: String, val bufferedPercentage: Int) : PlaybackState()
    /**
     * The content ID may be null, so an error can be reported with no content attached.
     */
    data class Error(val contentId: String?, val error: LoaderError) : PlaybackState()
    data class Completed(val contentId: String) : PlaybackState()
    data class Downloading(
        val progress: Float,
        val message: String,
        val currentFile: String
    ) : PlaybackState()
}
