package app.playback

import io.brararen.domain.model.ProofOfPlayEvent
import io.brararen.domain.model.ProofOfPlayEventType
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import java.util.UUID

/**
 * Track content failed
 */
internal suspend fun ProofOfPlayTracker.trackContentFailedJob(zoneId: String, item: ZoneContentItem) {
  // Failures while tracking are logged here and not rethrown to the caller.
  try {
    val screenId = resolveScreenId()
    if (screenId.isBlank()) {
      logger.w("Cannot track proof of play: screen ID not configured")
      return
    }

    val sessionKey = "${zoneId}_${item.id}"
    // Ends any open session for this zone and item, so a later skip for the same item finds no
    // session.
    activeSessions.remove(sessionKey)

    // A failure is recorded as a zero-length event: start and end are both now, and the duration
    // is 0.
    val now = Instant.now()
    val event = ProofOfPlayEvent(
      id = UUID.randomUUID().toString(),
      screenId = screenId,
      zoneId = zoneId,
      contentId = item.contentId ?: item.id,
      contentTitle = item.title,
      contentUrl = item.url,
      contentMimeType = item.mimeType,
      startedAt = now,
      endedAt = now,
      durationSeconds = 0,
      eventType = ProofOfPlayEventType.FAILED
    )

    proofOfPlayRepository.recordEvent(event)
    logger.d("Tracked content failed: ${item.title} in zone $zoneId")
  } catch (e: Exception) {
    logger.e(e, "Error tracking content failed")
  }
}
