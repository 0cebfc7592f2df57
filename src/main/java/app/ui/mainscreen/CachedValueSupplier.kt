package app.ui.mainscreen

import app.playback.PlaybackState

class CachedValueSupplier(private val downloading: PlaybackState.Downloading) : () -> Int? {
    override fun invoke(): Int? {
        // Reads progress at each call, not at construction; may be null.
        return downloading.progress
    }
}
