package app.playback

import androidx.media3.common.PlaybackException
import common.AppConstants
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import app.playback.PlaybackState
import timber.log.Timber

class PlayerErrorHandler(
  private val owner: ZonePlayerImpl,
  private val item: ZoneContentItem?,
  private val error: PlaybackException,
) {
  suspend operator fun invoke() {
    try {
      // NonCancellable lets recovery finish on the main thread even if the caller is cancelled.
      withContext(Dispatchers.Main + NonCancellable) {
        DecoderRecoveryTask(owner, item).invoke()
      }
    } catch (recoveryError: Exception) {
      Timber.e(recoveryError, "Decoder error recovery failed for zone ${owner.zone.id}")
      // On failed recovery the zone shows an error with the original playback message.
      owner.contentState.value =
        PlaybackState.Error(
          item?.id,
          AppConstants.PlaybackError(error.message ?: "Playback error"),
        )
    }
  }
}
