package mapper

import io.brararen.data.local.entity.ProofOfPlayEventEntity
import io.brararen.domain.model.ProofOfPlayEvent

/**
 * Instants become epoch milliseconds and the event type its enum name.
 */
fun ProofOfPlayEvent.toEntity() = ProofOfPlayEventEntity(
    id = id,
    screenId = screenId,
    zoneId = zoneId,
    contentId = contentId,
    contentTitle = contentTitle,
    contentUrl = contentUrl,
    mimeType = mimeType,
    startedAt = startedAt.toEpochMilli(),
    endedAt = endedAt?.toEpochMilli(),
    durationSeconds = durationSeconds,
    eventType = eventType.name,
    synced = synced,
    syncedAt = syncedAt?.toEpochMilli(),
    createdAt = createdAt.toEpochMilli()
)
