package app.playback

import io.brararen.domain.model.ZoneContentItem

class UnexpectedIdleReporter(
  private val owner: ZonePlayerImpl,
  private val originalError: Exception,
  private val item: ZoneContentItem,
) {
  suspend operator fun invoke() {
    // The state is read when this runs, not when the idle occurred.
    owner.errorLog.captureError(
      originalError,
      "unexpected_idle",
      "Zone: ${owner.zone.id}, Content: ${item.title}, Previous state: ${owner.contentState.value}",
      true,
    )
  }
}
