package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.codec.MediaPlayerFactory
import timber.log.Timber

class DecoderRecoveryTask(
  private val owner: ZonePlayerImpl,
  private val item: ZoneContentItem?,
) {
  suspend operator fun invoke() {
    owner.releaseOutgoingPlayer("decoder error recovery")

    // Both the preload and the active player are released before a new one is created.
    owner.preloadPlayer?.let { oldPreloadPlayer ->
      Timber.d("Decoder error recovery: releasing preload player to free decoder for zone ${owner.zone.id}")
      owner.detachListener(oldPreloadPlayer)
      oldPreloadPlayer.release()
    }
    owner.preloadPlayer = null
    owner.preloadPlayerState.value = null

    owner.activePlayerState.value = null
    delay(100)

    // The old player is detached before release so its final events reach no handler.
    owner.player?.let { owner.detachListener(it) }
    owner.player?.release()

    // Pauses around garbage collection before a new decoder is requested.
    delay(1000)
    System.gc()
    delay(200)

    val codecCapabilities =
      owner.codecCapabilitiesCollector.getCapabilities()
    val newPlayer = MediaPlayerFactory.createPlayer(owner.context, owner.ready, codecCapabilities)

    owner.attachListener(newPlayer)

    owner.player = newPlayer
    owner.activePlayerState.value = newPlayer

    Timber.i("Decoder error recovery: Player recreated for zone ${owner.zone.id}")

    // With no item, recovery ends once the new player is installed.
    val currentContent = item ?: return
    owner.loadItemAt(owner.currentIndex.value)
    // Multiscreen items resume after a short delay; other items skip ahead to the next entry.
    if (currentContent.isMultiscreen()) {
      owner.setZoneResized(false)
      owner.multiscreenReady.value = false
      owner.activeItemId = null
      Timber.i("Decoder error recovery: Player recreated, re-playing multiscreen content immediately for ${currentContent.title}")
      owner.scope.launch { MultiscreenResumer(owner, currentContent).invoke() }
    } else {
      owner.skipToNext()
      Timber.i("Decoder error recovery: Player recreated and playing ${currentContent.title}")
    }
  }
}
