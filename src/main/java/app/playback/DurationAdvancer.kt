package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import timber.log.Timber

class DurationAdvancer(
  private val owner: ZonePlayerImpl,
  private val durationMs: Long,
  private val durationSeconds: Int,
  private val item: ZoneContentItem,
) {
  suspend operator fun invoke() {
    delay(durationMs)
    Timber.d("Duration expired (${durationSeconds}s), advancing: ${item.title}")
    // Reached only when the full delay elapses; cancellation during the wait prevents advancing.
    owner.seekToStart()
  }
}
