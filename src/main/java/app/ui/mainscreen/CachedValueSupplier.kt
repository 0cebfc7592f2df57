/*
 * Wraps a Downloading state as a function that reads its nullable progress on each call.
 */
package app.ui.mainscreen

import app.playback.PlaybackState

class CachedValueSupplier(private val downloading: PlaybackState.Downloading) : () -> Float? {
    override fun invoke(): Float? {
        return downloading.progress
    }
}
