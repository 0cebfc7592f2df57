package app.playback

import androidx.media3.common.Player
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import timber.log.Timber

class BufferingTimeoutReporter(
  private val owner: ZonePlayerImpl,
  private val item: ZoneContentItem?,
) {
  suspend operator fun invoke() {
    // A player that is still buffering after the wait is reported as stuck.
    delay(10000L)
    // Only the state after the wait counts; a null player or any other state reports nothing, even
    // if buffering happened in between.
    if (owner.player?.playbackState == Player.STATE_BUFFERING) {
      val error = Exception("Video stuck in BUFFERING state for 10 seconds: ${item?.title}")
      Timber.e(error, "Buffering timeout detected")
      owner.errorLog.captureError(
        error,
        "buffering_timeout",
        "Zone: ${owner.zone.id}, Content: ${item?.title}, Buffered: ${owner.player?.bufferedPercentage}%",
        true,
      )
    }
  }
}
