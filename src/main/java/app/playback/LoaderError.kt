/*
 * Closed set of three loader failure kinds, each holding a message string.
 */
package app.playback

sealed class LoaderError {
    data class LoadError(val message: String) : LoaderError()
    data class PlaylistError(val message: String = "No content items in zone") : LoaderError()
    data class DecoderError(val message: String) : LoaderError()
}
