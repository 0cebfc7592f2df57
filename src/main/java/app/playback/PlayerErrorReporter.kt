package app.playback

import androidx.media3.common.PlaybackException
import io.brararen.domain.model.ZoneContentItem

class PlayerErrorReporter(
  private val owner: ZonePlayerImpl,
  private val error: PlaybackException,
  private val item: ZoneContentItem?,
) {
  suspend operator fun invoke() {
    // Unlike the other reports, no fourth argument is passed, so captureError's default applies.
    owner.errorLog.captureError(
      error,
      "player_error",
      "Zone: ${owner.zone.id}, Content: ${item?.title}, RetryCount: ${owner.decoderRetryCount}",
    )
  }
}
