/*
 * Stores a Layout as three kinds of rows (the layout, its zones, and each zone's content items)
 * through separate DAOs, and rebuilds Layout objects from those rows for observers. Both write
 * paths run the validator first and touch the database only when it reports Valid. DAO errors are
 * caught and returned as a failed Result rather than thrown. The read paths map DAO flows of
 * layout rows to domain layouts, calling loadZonesForLayout on the IO dispatcher for each emitted
 * row; that call takes a one-time snapshot of zones and items and decodes their JSON columns with
 * Gson.
 */
package layout.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.codec.LayoutValidator
import app.codec.ValidationResult
import io.brararen.data.local.dao.LayoutDao
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneDao
import io.brararen.domain.model.Container
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.FitMode
import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.Layout
import io.brararen.domain.model.MultiscreenSettings
import io.brararen.domain.model.ScheduledTimeSlot
import io.brararen.domain.model.TransitionType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import app.util.AppLogger
import kotlinx.coroutines.withContext
import layout.LayoutRepository
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Held as a single instance by the injector, so every caller shares the same DAO and validator
 * instances.
 */
@Singleton
class LayoutRepositoryImpl @Inject constructor(
    private val layoutDao: LayoutDao,
    private val zoneDao: ZoneDao,
    private val zoneContentItemDao: ZoneContentItemDao,
    private val layoutValidator: LayoutValidator
) : LayoutRepository {

    /**
     * Writes go parent-first: the layout row, then all zone rows in one call, then one insert call
     * per zone for its items. The returned id is the one already on the input layout, not one
     * produced by the database.
     */
    override suspend fun createLayout(layout: Layout): Result<String> {
        return try {
            // Validate layout before creating
            when (val validationResult = layoutValidator.validate(layout)) {
                is ValidationResult.Invalid -> {
                    // The early return leaves the try block before any DAO call, so an invalid
                    // layout writes nothing; the message embeds the validator's error list as
                    // text.
                    return Result.failure(Exception("Layout validation failed: ${validationResult.errors}"))
                }
                is ValidationResult.Valid -> {
                    // Continue with save
                }
            }

            AppLogger.d("createLayout: Saving layout ${layout.id} with ${layout.zones.size} zones")

            // Insert layout
            layoutDao.insertLayout(layout.toEntity())

            // Insert zones
            val zoneEntities = layout.zones.map { it.toZoneEntity() }
            zoneDao.insertZones(zoneEntities)
            AppLogger.d("  Inserted ${zoneEntities.size} zones")

            // Insert content items for each zone
            layout.zones.forEach { zone ->
                AppLogger.d("  Zone ${zone.id}: Saving ${zone.contentItems.size} content items")
                val itemEntities = zone.contentItems.map { it.toContentItemEntity() }
                itemEntities.forEach { item ->
                    AppLogger.d("    - Item ${item.id}: ${item.title}, zoneId=${item.zoneId}")
                }
                // A zone with no items still reaches this call, with an empty list.
                zoneContentItemDao.insertContentItems(itemEntities)
            }

            AppLogger.d("createLayout: Successfully saved layout ${layout.id}")
            Result.success(layout.id)
        } catch (e: Exception) {
            // Any exception from a DAO or a mapper lands here; rows written before the failing
            // call are not removed by this method.
            Result.failure(e)
        }
    }

    /**
     * Zones are replaced by deleting those stored under layout.id and inserting the new set,
     * rather than by matching old zones to new ones. Content items are only inserted here, one
     * batch per zone.
     */
    override suspend fun updateLayout(layout: Layout): Result<Unit> {
        return try {
            // Validate layout before updating
            when (val validationResult = layoutValidator.validate(layout)) {
                is ValidationResult.Invalid -> {
                    // As in createLayout, a validation failure returns before the layout row is
                    // updated or any zone is deleted.
                    return Result.failure(Exception("Layout validation failed: ${validationResult.errors}"))
                }
                is ValidationResult.Valid -> {
                    // Continue with update
                }
            }

            // Update layout
            layoutDao.updateLayout(layout.toEntity())

            // Delete existing zones of this layout
            zoneDao.deleteZonesForLayout(layout.id)

            // Insert updated zones
            val zoneEntities = layout.zones.map { it.toZoneEntity() }
            // This insert must follow the delete: in the opposite order, the freshly inserted
            // zones would be removed along with the old ones, since they share layout.id.
            zoneDao.insertZones(zoneEntities)

            // Insert updated content items
            layout.zones.forEach { zone ->
                val itemEntities = zone.contentItems.map { it.toContentItemEntity() }
                zoneContentItemDao.insertContentItems(itemEntities)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteLayout(layoutId: String): Result<Unit> {
        return try {
            // Only the layout row is deleted by this call; zones and items are not touched
            // directly here.
            layoutDao.deleteLayoutById(layoutId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun setActiveLayout(layoutId: String): Result<Unit> {
        return try {
            // The order matters: deactivating after activating would clear the flag just set on
            // layoutId.
            layoutDao.deactivateAllLayouts()
            layoutDao.setActiveLayout(layoutId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uses map rather than mapLatest, so each active-layout emission is fully loaded in turn, and
     * a newer emission waits instead of cancelling the load in progress.
     */
    override fun getActiveLayout(): Flow<Layout?> {
        return layoutDao.getActiveLayout().map { entity ->
            // A null entity emits null rather than being skipped.
            entity?.let {
                // Zone and item lookups run on Dispatchers.IO rather than on the collector's
                // dispatcher.
                withContext(Dispatchers.IO) {
                    val zones = loadZonesForLayout(it.id)
                    it.toLayout(zones)
                }
            }
        }
    }

    override fun getAllLayouts(): Flow<List<Layout>> {
        // mapLatest cancels an unfinished zone load when the DAO emits a new list, so only the
        // newest list of layouts is emitted once its loading finishes.
        return layoutDao.getAllLayouts().mapLatest { entities ->
            withContext(Dispatchers.IO) {
                // Zones are loaded one layout at a time, so N layouts cost N zone queries plus one
                // item query per zone.
                entities.map { entity ->
                    val zones = loadZonesForLayout(entity.id)
                    entity.toLayout(zones)
                }
            }
        }
    }

    override fun getLayoutById(layoutId: String): Flow<Layout?> {
        // As in getAllLayouts, a newer emission for this id cancels a load that is still running.
        return layoutDao.getLayoutById(layoutId).mapLatest { entity ->
            entity?.let {
                withContext(Dispatchers.IO) {
                    // Zones are looked up by the requested id, not entity.id. A null entity emits
                    // null without loading zones.
                    val zones = loadZonesForLayout(layoutId)
                    it.toLayout(zones)
                }
            }
        }
    }

    /**
     * Builds the domain zones for one layout from a single read of each underlying flow. first()
     * takes the current rows and stops collecting, so this result does not follow later changes to
     * zone or item rows; only a new emission from the calling flow reloads it.
     */
    private suspend fun loadZonesForLayout(layoutId: String): List<Zone> {
        val zoneEntities = zoneDao.getZonesForLayout(layoutId).first()
        AppLogger.d("loadZonesForLayout($layoutId): Found ${zoneEntities.size} zones")
        // Zones keep the order in which the DAO returns them; no sorting is applied here.
        return zoneEntities.map { zoneEntity ->
            val itemEntities = zoneContentItemDao.getContentItemsForZone(zoneEntity.id).first()
            AppLogger.d("  Zone ${zoneEntity.id}: Found ${itemEntities.size} content items in database")

            val contentItems = itemEntities.map { item ->
                AppLogger.d("    - ${item.title} (${item.url})")
                // Deserialize multiscreenSettings if present
                val multiscreenSettings = item.multiscreenSettingsJson?.let { json ->
                    try {
                        // A new Gson instance with default settings is built for each decode.
                        Gson().fromJson(json, MultiscreenSettings::class.java)
                    } catch (e: Exception) {
                        // A malformed JSON column is logged, and the item keeps loading with this
                        // field null, so one bad column does not fail the whole layout.
                        AppLogger.e(e, "Failed to deserialize multiscreen settings")
                        null
                    }
                }
                // Deserialize container if present
                val container = item.containerJson?.let { json ->
                    try {
                        Gson().fromJson(json, Container::class.java)
                    } catch (e: Exception) {
                        AppLogger.e(e, "Failed to deserialize container")
                        null
                    }
                }
                // Deserialize scheduledTimes if present
                val scheduledTimes = item.scheduledTimesJson?.let { json ->
                    try {
                        // TypeToken keeps the generic element type that erasure would lose, so the
                        // elements come back as ScheduledTimeSlot.
                        Gson().fromJson<List<ScheduledTimeSlot>>(json, object : TypeToken<List<ScheduledTimeSlot>>() {}.type)
                    } catch (e: Exception) {
                        AppLogger.e(e, "Failed to deserialize scheduledTimes")
                        null
                    }
                }
                // Parse fit mode if present
                val fitMode = item.fit?.let { fitStr ->
                    try {
                        // The stored text is upper-cased first, so a value saved as "abc" would
                        // match a constant named ABC. A name with no matching constant is logged
                        // and yields null.
                        FitMode.valueOf(fitStr.uppercase())
                    } catch (e: Exception) {
                        AppLogger.e(e, "Failed to parse fit mode: $fitStr")
                        null
                    }
                }
                // Deserialize headers for web-page items
                val headers = item.headersJson?.let { json ->
                    try {
                        // Headers need a TypeToken for the same reason as scheduledTimes; any
                        // parse error is logged and leaves headers null.
                        Gson().fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                    } catch (e: Exception) {
                        AppLogger.e(e, "Failed to deserialize web-page headers")
                        null
                    }
                }
                // Unlike the JSON columns, type goes through valueOf without a catch. An unknown
                // stored type therefore throws IllegalArgumentException out of loadZonesForLayout
                // and fails the emitting flow. createdAt is stored as epoch milliseconds.
                ZoneContentItem(
                    id = item.id,
                    zoneId = item.zoneId,
                    type = ContentItemType.valueOf(item.type),
                    contentId = item.contentId,
                    duration = item.duration,
                    order = item.order,
                    title = item.title,
                    url = item.url,
                    mimeType = item.mimeType,
                    isMultiscreen = item.isMultiscreen,
                    multiscreenSettings = multiscreenSettings,
                    container = container,
                    filename = item.filename,
                    indexPath = item.indexPath,
                    localHtmlPath = item.localHtmlPath,
                    version = item.version,
                    fit = fitMode,
                    scheduledTime = item.scheduledTime,
                    scheduledTimes = scheduledTimes,
                    deliveryMode = DeliveryMode.fromString(item.deliveryMode),
                    timeoutMs = item.timeoutMs,
                    refreshIntervalMs = item.refreshIntervalMs,
                    headers = headers,
                    createdAt = Instant.ofEpochMilli(item.createdAt)
                )
            }
            // Deserialize zone schedules, falling back to none
            val schedules = zoneEntity.schedulesJson?.let { json ->
                try {
                    // Zone schedules follow the same decode pattern, but a missing column, a
                    // failed decode, and JSON text "null" (which Gson returns as null) all end as
                    // an empty list through the elvis, so schedules is never null here.
                    Gson().fromJson<List<ItemScheduleRule>>(
                        json, object : TypeToken<List<ItemScheduleRule>>() {}.type
                    )
                } catch (e: Exception) {
                    AppLogger.e(e, "Failed to deserialize zone schedules")
                    null
                }
            } ?: emptyList()

            // transitionType is parsed with valueOf and no catch, so an unrecognized stored name
            // throws here just as an unknown item type does. Both timestamps are read back from
            // epoch milliseconds.
            Zone(
                id = zoneEntity.id,
                layoutId = zoneEntity.layoutId,
                name = zoneEntity.name,
                xPercent = zoneEntity.xPercent,
                yPercent = zoneEntity.yPercent,
                widthPercent = zoneEntity.widthPercent,
                heightPercent = zoneEntity.heightPercent,
                zIndex = zoneEntity.zIndex,
                contentItems = contentItems,
                transitionType = TransitionType.valueOf(zoneEntity.transitionType),
                transitionDurationMs = zoneEntity.transitionDurationMs,
                allowOffscreen = zoneEntity.allowOffscreen,
                order = zoneEntity.order,
                schedules = schedules,
                createdAt = Instant.ofEpochMilli(zoneEntity.createdAt),
                updatedAt = Instant.ofEpochMilli(zoneEntity.updatedAt)
            ).also { zone ->
                AppLogger.d("  Zone ${zone.id} mapped with ${zone.contentItems.size} content items")
            }
        }
    }
}
