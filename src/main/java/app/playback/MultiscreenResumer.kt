package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

class MultiscreenResumer(
  private val owner: ZonePlayerImpl,
  private val item: ZoneContentItem,
) {
  suspend operator fun invoke() {
    delay(500)
    // Skips if the zone moved to another item or playback already started during the wait.
    if (owner.currentItemFlow.value?.id == item.id && !owner.multiscreenPlayStarted) {
      owner.playMultiscreenContent(0L)
    }
  }
}
