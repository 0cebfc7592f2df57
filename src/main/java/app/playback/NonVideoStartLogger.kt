package app.playback

import io.brararen.domain.model.ZoneContentItem

class NonVideoStartLogger(
  private val owner: ZonePlayerImpl,
  private val item: ZoneContentItem?,
) {
  suspend operator fun invoke() {
    // Releases the outgoing player; a null item logs its title as null.
    owner.releaseOutgoingPlayer("starting non-video content: ${item?.title}")
  }
}
