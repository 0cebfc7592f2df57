/*
 * Converts layouts, zones and zone content items between domain models and stored entities.
 * Instants become epoch milliseconds, enums become their constant names, and nested objects, lists
 * and maps become Gson JSON strings. toLayout does not read zones from the entity, so callers must
 * map zones first and pass them in. toEntity drops a layout's zones, which have their own mapper,
 * toZoneEntity. Failed JSON serialization is logged and stored as null instead of being thrown.
 */
package layout.repository

import com.google.gson.Gson
import io.brararen.data.local.entity.LayoutEntity
import io.brararen.data.local.entity.ZoneContentItemEntity
import io.brararen.data.local.entity.ZoneEntity
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.Layout
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import timber.log.Timber

/**
 * The zones come only from the argument, so passing an empty list gives a layout with no zones.
 */
fun LayoutEntity.toLayout(zones: List<Zone>) = Layout(
    id = id,
    name = name,
    description = description,
    resolutionWidth = resolutionWidth,
    resolutionHeight = resolutionHeight,
    rotation = rotation,
    version = version,
    isActive = isActive,
    zones = zones,
    createdAt = Instant.ofEpochMilli(createdAt),
    updatedAt = Instant.ofEpochMilli(updatedAt)
)

/**
 * toEpochMilli drops anything below a millisecond, so an Instant such as 1.0000005 s is stored as
 * 1000 and reads back as exactly 1 s.
 */
fun Layout.toEntity() = LayoutEntity(
    id = id,
    name = name,
    description = description,
    resolutionWidth = resolutionWidth,
    resolutionHeight = resolutionHeight,
    rotation = rotation,
    version = version,
    isActive = isActive,
    createdAt = createdAt.toEpochMilli(),
    updatedAt = updatedAt.toEpochMilli()
)

/**
 * Converts a ZoneContentItem to its entity representation.
 * Serializes multiscreen settings, container, scheduled times and headers to JSON.
 */
fun ZoneContentItem.toContentItemEntity(): ZoneContentItemEntity {
    // Serialize multiscreen settings if present
    val multiscreenJson = multiscreenSettings?.let {
        // A new Gson instance is made for each field, and any exception gives a null column rather
        // than failing the whole item.
        try {
            val json = Gson().toJson(it)
            Timber.d("Serialized multiscreen settings for $title: $json")
            json
        } catch (e: Exception) {
            Timber.e(e, "Failed to serialize multiscreen settings for $title")
            null
        }
    }

    // Serialize container info if present
    val containerJson = container?.let {
        try {
            val json = Gson().toJson(it)
            Timber.d("Serialized container for $title: $json")
            json
        } catch (e: Exception) {
            Timber.e(e, "Failed to serialize container for $title")
            null
        }
    }

    // Only the list size is logged here, while the two blocks above log the full JSON.
    val scheduledTimesJson = scheduledTimes?.let {
        try {
            val json = Gson().toJson(it)
            Timber.d("Serialized ${it.size} scheduled times for $title")
            json
        } catch (e: Exception) {
            Timber.e(e, "Failed to serialize scheduledTimes for $title")
            null
        }
    }

    // Serialize web-page headers map if present
    val headersJson = headers?.let {
        try {
            // A successful headers serialization is not logged.
            Gson().toJson(it)
        } catch (e: Exception) {
            Timber.e(e, "Failed to serialize web-page headers for $title")
            null
        }
    }

    // Warn if a multiscreen item has no serialized settings
    if (isMultiscreen && multiscreenJson == null) {
        // This only warns, and the item is still saved with isMultiscreen true. Either
        // multiscreenSettings was null or its serialization threw.
        Timber.w("Content $title is multiscreen but settings JSON is null!")
    }

    // deliveryMode is stored as null when it is OFFLINE_FULL, and as its name for any other mode;
    // fit is stored as null when absent.
    return ZoneContentItemEntity(
        id = id,
        zoneId = zoneId,
        type = type.name,
        contentId = contentId,
        duration = duration,
        order = order,
        title = title,
        url = url,
        mimeType = mimeType,
        isMultiscreen = isMultiscreen,
        multiscreenSettingsJson = multiscreenJson,
        containerJson = containerJson,
        filename = filename,
        indexPath = indexPath,
        localHtmlPath = localHtmlPath,
        version = version,
        fit = fit?.name,
        scheduledTime = scheduledTime,
        scheduledTimesJson = scheduledTimesJson,
        deliveryMode = deliveryMode.name.takeIf { deliveryMode != DeliveryMode.OFFLINE_FULL },
        timeoutMs = timeoutMs,
        refreshIntervalMs = refreshIntervalMs,
        headersJson = headersJson,
        createdAt = createdAt.toEpochMilli()
    )
}

/**
 * Converts a Zone to its entity representation.
 * Serializes non-empty schedules to JSON.
 */
fun Zone.toZoneEntity(): ZoneEntity {
    // An empty schedule list is stored as null rather than as an empty JSON array, so no schedules
    // and a failed serialization give the same stored value.
    val schedulesJson = if (schedules.isNotEmpty()) {
        try {
            Gson().toJson(schedules)
        } catch (e: Exception) {
            Timber.e(e, "Failed to serialize zone schedules")
            null
        }
    } else {
        null
    }

    // transitionType is stored by its enum constant name.
    return ZoneEntity(
        id = id,
        layoutId = layoutId,
        name = name,
        xPercent = xPercent,
        yPercent = yPercent,
        widthPercent = widthPercent,
        heightPercent = heightPercent,
        zIndex = zIndex,
        transitionType = transitionType.name,
        transitionDurationMs = transitionDurationMs,
        allowOffscreen = allowOffscreen,
        order = order,
        schedulesJson = schedulesJson,
        createdAt = createdAt.toEpochMilli(),
        updatedAt = updatedAt.toEpochMilli()
    )
}
