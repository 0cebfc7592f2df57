package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import timber.log.Timber

class VideoDurationAdvancer(
  private val owner: ZonePlayerImpl,
  private val durationMs: Long,
  private val durationSeconds: Int,
  private val item: ZoneContentItem,
) {
  suspend operator fun invoke() {
    delay(durationMs)
    Timber.d("Video duration expired (${durationSeconds}s), advancing: ${item.title}")
    // Reached only if the delay completes; cancelling during the wait skips the advance.
    owner.seekToStart()
  }
}
