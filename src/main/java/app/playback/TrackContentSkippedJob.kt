package app.playback

import android.os.SystemClock
import io.brararen.domain.model.ProofOfPlayEvent
import io.brararen.domain.model.ProofOfPlayEventType
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import java.util.UUID

/**
 * Track content skipped
 */
internal suspend fun ProofOfPlayTracker.trackContentSkippedJob(zoneId: String, item: ZoneContentItem) {
  try {
    val screenId = resolveScreenId()
    if (screenId.isBlank()) {
      logger.w("Cannot track proof of play: screen ID not configured")
      return
    }

    val sessionKey = "${zoneId}_${item.id}"
    // Without a matching session, the duration is null and the start falls back to now.
    val session = activeSessions.remove(sessionKey)

    val now = Instant.now()
    val durationSeconds = if (session != null) {
      // Elapsed realtime is monotonic, so wall-clock changes do not distort the duration.
      val elapsedMs = SystemClock.elapsedRealtime() - session.startedAtElapsedMs
      // Rounds up to whole seconds, so 1000 ms gives 1 and 1001 ms gives 2. Zero or negative
      // elapsed time gives 0.
      if (elapsedMs <= 0) 0 else ((elapsedMs + 999) / 1000).toInt()
    } else {
      null
    }

    val event = ProofOfPlayEvent(
      id = UUID.randomUUID().toString(),
      screenId = screenId,
      zoneId = zoneId,
      contentId = item.contentId ?: item.id,
      contentTitle = item.title,
      contentUrl = item.url,
      contentMimeType = item.mimeType,
      startedAt = session?.startedAt ?: now,
      endedAt = now,
      durationSeconds = durationSeconds,
      eventType = ProofOfPlayEventType.SKIPPED
    )

    proofOfPlayRepository.recordEvent(event)
    logger.d("Tracked content skipped: ${item.title} in zone $zoneId")
  } catch (e: Exception) {
    logger.e(e, "Error tracking content skipped")
  }
}
