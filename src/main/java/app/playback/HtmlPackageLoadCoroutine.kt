package app.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

private class HtmlPackageLoadCoroutine(
    private val player: ZonePlayerImpl) {

    suspend fun run() {
        delay (300L)

        // NonCancellable lets the pause and release steps finish even if the job is cancelled, so
        // the preload player is not left half released.
        withContext (Dispatchers.Main + NonCancellable) {

            player.player?.pause()
            player.player?.volume = 0f

            // On Allwinner devices, release the preload player for HTML packages to free decoder memory.
            val currentPreloadPlayer = player.preloadPlayer
            if (ZonePlayerImpl.isAllwinnerSoc() && currentPreloadPlayer != null) {
                currentPreloadPlayer.stop()
                player.preloadPlayer?.clearMediaItems()
                player.preloadPlayer?.let { player.detachListener(it) }
                player.preloadPlayer?.release()
                // Clearing the field, state and armed flag together stops later code from reusing
                // the released player.
                player.preloadPlayer = null
                player.preloadPlayerState.value = null
                player.hasPreloadArmed = false
                Timber.d("Released preloadPlayer for HTML package on Allwinner device to free decoder memory")
            } else {
                player.preloadPlayer?.pause()
                player.preloadPlayer?.volume = 0f
            }
        }
    }
}
