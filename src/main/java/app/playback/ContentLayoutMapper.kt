/*
 * Builds the player's Layout domain model from a screen display response, picking one of three
 * shapes by the response's contentType: a multi-zone layout, a playlist in one zone, or a single
 * content item in one full-screen zone. An unknown contentType gives null. toLayout hands each
 * zone to toZone and each item to toContentItem, and toZone calls parsePercentage for zone
 * geometry and toContentItem for its items. The class keeps no state between calls. Every zone and
 * item gets an id built from a prefix and the API ids, and each model is stamped with the current
 * time when it is built.
 */
package app.playback

import io.brararen.domain.model.Container
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.FitMode
import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.Layout
import io.brararen.domain.model.MultiscreenSettings
import io.brararen.domain.model.ScheduledTimeSlot
import io.brararen.domain.model.ScreenConfig
import io.brararen.domain.model.TransitionType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.network.api.ContentItemData
import io.brararen.network.api.ScreenConfigData
import io.brararen.network.api.ScreenDisplayData
import io.brararen.network.api.ZoneData
import java.time.Instant
import javax.inject.Singleton
import timber.log.Timber

/**
 * Maps API response data to domain models.
 * Handles transformation of ZoneData → Zone and ScreenDisplayData → Layout.
 */
@Singleton
class ContentLayoutMapper : LayoutResolver {

    /**
     * Each branch gives the layout a different prefix ("api-layout-", "api-playlist-",
     * "api-media-"), so a layout, a playlist and a media item that share a numeric API id still
     * get distinct layout ids.
     */
    override fun toLayout(response: ScreenDisplayData): Layout? {
        Timber.d("Mapping layout - contentType: ${response.contentType}")

        return when (response.contentType) {
            "layout" -> {
                val content = response.content
                Timber.d("Content: id=${content.id}, name=${content.name}, zones=${content.zones?.size}")

                // Log screen config for debugging
                Timber.d("Screen data from API: enableDebugging=${response.screen.enableDebugging}, captureErrorLogs=${response.screen.captureErrorLogs}")

                // This same id is passed to every zone as its layoutId, so the zones point back to
                // this layout.
                val layoutId = "api-layout-${content.id}"
                // A null zone list gives a layout with no zones rather than null. Zone order
                // follows the API list.
                val zones = content.zones?.mapIndexed { index, zoneData ->
                    Timber.d("Mapping zone $index: ${zoneData.name}")
                    toZone(zoneData, layoutId)
                } ?: emptyList()

                Timber.d("Mapped ${zones.size} zones")

                // Unlike the playlist and media branches, this branch passes no version, so
                // Layout's default version applies. It also passes the content's resolution, which
                // the other branches leave out. createdAt and updatedAt come from two separate
                // Instant.now() calls, so they can differ by a tiny amount.
                Layout(
                        id = layoutId,
                        name = content.name ?: "Untitled Layout",
                        description = "Layout from API (ID: ${content.id})",
                        resolutionWidth = content.resolutionWidth,
                        resolutionHeight = content.resolutionHeight,
                        rotation = content.rotation,
                        enableDebugging = response.screen.enableDebugging,
                        captureErrorLogs = response.screen.captureErrorLogs,
                        zones = zones,
                        createdAt = Instant.now(),
                        updatedAt = Instant.now()
                ).also {
                    Timber.d("Created Layout with enableDebugging=${it.enableDebugging}, captureErrorLogs=${it.captureErrorLogs}")
                }
            }

            "playlist" -> {
                val content = response.content
                Timber.d("Content: playlist id=${content.id}, name=${content.name}, items=${content.items?.size}")

                // Log screen config for debugging
                Timber.d("Screen data from API: enableDebugging=${response.screen.enableDebugging}, captureErrorLogs=${response.screen.captureErrorLogs}")

                // The screen id is reused below as the zone id, so item ids take the form
                // "api-content-<screenId>-<itemId>-<order>". For example, screen 7 with item 42 at
                // index 3 gives "api-content-7-42-3".
                val layoutId = "api-playlist-${content.id}"
                val screenId = response.screen.id.toString()

                // Check if we have zone templates from backend - use single dynamic zone system
                if (content.zoneTemplates != null) {
                    Timber.d("Using single dynamic zone for unified playlist")

                    // Items are mapped in API order with their list index as order. Unlike toZone,
                    // this does not expand nested playlist items, so a playlist entry stays as one
                    // PLAYLIST item with a null duration.
                    val allContentItems = content.items?.mapIndexed { index, itemData ->
                        toContentItem(itemData, screenId, index)
                    } ?: emptyList()

                    // A standard template supplies geometry, zIndex and transition, but id, name
                    // and items are always replaced. allowOffscreen then comes from the template's edge
                    // check. Without a template, the full-screen zone has zIndex 1 and allowOffscreen
                    // true, unlike the legacy branch's 0 and false.
                    Timber.d("Created single dynamic zone with ${allContentItems.size} items")

                    // Use backend template if available, otherwise create full-screen default
                    val playlistZone = content.zoneTemplates.standard?.let { template ->
                        toZone(template, layoutId).copy(
                            id = screenId,
                            name = "Dynamic Zone",
                            contentItems = allContentItems
                        )
                    } ?: Zone(
                        id = screenId,
                        layoutId = layoutId,
                        name = "Dynamic Zone",
                        xPercent = 0f,
                        yPercent = 0f,
                        widthPercent = 1f,
                        heightPercent = 1f,
                        zIndex = 1,
                        contentItems = allContentItems,
                        transitionType = TransitionType.FADE,
                        transitionDurationMs = 500,
                        allowOffscreen = true,
                        createdAt = Instant.now(),
                        updatedAt = Instant.now()
                    )

                    // This layout sets no description and no resolution, so Layout's defaults
                    // apply to both.
                    Layout(
                        id = layoutId,
                        name = content.name ?: "Playlist",
                        rotation = content.rotation,
                        version = response.screen.version,
                        enableDebugging = response.screen.enableDebugging,
                        captureErrorLogs = response.screen.captureErrorLogs,
                        zones = listOf(playlistZone),
                        createdAt = Instant.now(),
                        updatedAt = Instant.now()
                    )
                } else {
                    // Legacy: single full-screen zone holding all playlist items
                    Timber.d("No zone templates found, using legacy single-zone approach")
                    // Items are mapped the same way as in the template branch: a flat list,
                    // ordered by index.
                    val zoneItems = content.items?.mapIndexed { index, itemData ->
                        toContentItem(itemData, screenId, index)
                    } ?: emptyList()

                    // The zone covers the whole screen, from the origin at 0 to full width and
                    // height at 1.
                    val playlistZone = Zone(
                        id = screenId,
                        layoutId = layoutId,
                        name = "Full Screen",
                        xPercent = 0f,
                        yPercent = 0f,
                        widthPercent = 1f,
                        heightPercent = 1f,
                        zIndex = 0,
                        contentItems = zoneItems,
                        transitionType = TransitionType.FADE,
                        transitionDurationMs = 500,
                        allowOffscreen = false,
                        createdAt = Instant.now(),
                        updatedAt = Instant.now()
                    )

                    // Apart from the added description, this matches the template branch's layout
                    // for the same input.
                    val playlistLayout = Layout(
                        id = layoutId,
                        name = content.name ?: "Playlist",
                        description = "Playlist from API (ID: ${content.id})",
                        rotation = content.rotation,
                        version = response.screen.version,
                        enableDebugging = response.screen.enableDebugging,
                        captureErrorLogs = response.screen.captureErrorLogs,
                        zones = listOf(playlistZone),
                        createdAt = Instant.now(),
                        updatedAt = Instant.now()
                    )
                    // The if/else is the last expression of the "playlist" branch, so this layout
                    // becomes the branch's result.
                    playlistLayout
                }
            }

            "web-page", "media", "html-package" -> {
                // Single media file mode: Treat as single-item layout with one zone
                val content = response.content
                // These three content types reach the player as one item, wrapped into a one-zone
                // layout by rebuilding a ContentItemData and passing it through toContentItem.
                Timber.d("Content: single ${response.contentType} id=${content.id}, title=${content.title}")

                // Here the zone id is also the screen id, just as in the playlist branch.
                val layoutId = "api-media-${content.id}"
                val zoneId = response.screen.id.toString()

                // Create a single content item from the content data
                val contentItem = ContentItemData(
                    type = content.type ?: response.contentType,
                    // The API id may arrive as a number or as a numeric string
                    id = when (content.id) {
                        is Number -> content.id.toInt()
                        is String -> content.id.toIntOrNull() ?: 0
                        else -> 0
                    },
                    title = content.title ?: "Untitled",
                    duration = content.duration ?: 10,
                    contentType = content.contentType,
                    mime = content.mime,
                    url = content.url,
                    items = null,
                    isMultiscreen = content.isMultiscreen,
                    multiscreenSettings = content.multiscreenSettings,
                    filename = content.filename,
                    indexPath = content.indexPath,
                    version = content.version,
                    fit = content.fit,
                    deliveryMode = content.deliveryMode,
                    timeoutMs = content.timeoutMs,
                    refreshIntervalMs = content.refreshIntervalMs,
                    headers = content.headers
                )

                // The single item always has order 0. A multiscreen item's id is
                // "api-content-<id>"; otherwise it is "api-content-<screenId>-<id>-0". A
                // non-numeric id string becomes 0 above, which would make it
                // "api-content-<screenId>-0-0".
                val zoneItems = listOf(toContentItem(contentItem, zoneId, 0))
                Timber.d("Mapped single media item: ${content.title}")

                // The zone uses the same full-screen geometry, zIndex 0 and FADE 500 ms transition
                // as the legacy playlist zone.
                val mediaZone = Zone(
                    id = zoneId,
                    layoutId = layoutId,
                    name = "Full Screen",
                    xPercent = 0f,
                    yPercent = 0f,
                    widthPercent = 1f,
                    heightPercent = 1f,
                    zIndex = 0,
                    contentItems = zoneItems,
                    transitionType = TransitionType.FADE,
                    transitionDurationMs = 500,
                    allowOffscreen = false,
                    createdAt = Instant.now(),
                    updatedAt = Instant.now()
                )

                // The name prefers the title, then the name, then "Media", so an item with a title
                // always shows that title.
                Layout(
                    id = layoutId,
                    name = content.title ?: content.name ?: "Media",
                    description = "Media from API (ID: ${content.id})",
                    rotation = content.rotation,
                    version = response.screen.version,
                    enableDebugging = response.screen.enableDebugging,
                    captureErrorLogs = response.screen.captureErrorLogs,
                    zones = listOf(mediaZone),
                    createdAt = Instant.now(),
                    updatedAt = Instant.now()
                )
            }

            else -> {
                // Callers receive null for any contentType not listed, such as a misspelled or new
                // value, and must handle it.
                Timber.w("Unknown contentType: ${response.contentType}, returning null")
                null
            }
        }
    }

    /**
     * Converts ZoneData to domain Zone model
     */
    fun toZone(zoneData: ZoneData, layoutId: String): Zone {
        // Builds one Zone. The numeric API id as a string is the zone id, which also goes into
        // every item id made here. When viewport is present, all four geometry values come from it
        // and the zone's own x, y, width and height are ignored. The four strings are each
        // converted to a 0..1 fraction and destructured from a list in x, y, width, height order.
        val zoneId = zoneData.id.toString()

        // Use viewport dimensions if available, otherwise fall back to individual fields
        val (finalX, finalY, finalWidth, finalHeight) = if (zoneData.viewport != null) {
            val viewport = zoneData.viewport
            Timber.d("Using viewport dimensions for zone ${zoneData.name}: width=${viewport.width}, height=${viewport.height}, x=${viewport.x}, y=${viewport.y}")
            listOf(
                parsePercentage(viewport.x),
                parsePercentage(viewport.y),
                parsePercentage(viewport.width),
                parsePercentage(viewport.height)
            )
        } else {
            listOf(
                parsePercentage(zoneData.x),
                parsePercentage(zoneData.y),
                parsePercentage(zoneData.width),
                parsePercentage(zoneData.height)
            )
        }

        // A zone that reaches past the right or bottom edge is marked as allowed to draw
        // offscreen. For example, x "60%" and width "50%" give 0.6 + 0.5 = 1.1 > 1, so the flag is
        // true. A sum of exactly 1.0 stays false, and a negative x or y does not set it.
        val hasOverlap = (finalX + finalWidth > 1f) || (finalY + finalHeight > 1f)

        // Each API schedule becomes an ItemScheduleRule with its fields copied. A missing schedule
        // id becomes 0, so several rules without ids all share id 0. A null schedule list becomes
        // an empty list.
        val schedules = zoneData.schedules?.map { scheduleData ->
            ItemScheduleRule(
                id = scheduleData.id?.toInt() ?: 0,
                startTime = scheduleData.startTime,
                endTime = scheduleData.endTime,
                daysOfWeek = scheduleData.daysOfWeek,
                recurrenceType = scheduleData.recurrenceType,
                recurrenceSettings = scheduleData.recurrenceSettings,
                timezone = scheduleData.timezone,
                priority = scheduleData.priority,
                isActive = scheduleData.isActive,
                startDate = scheduleData.startDate,
                endDate = scheduleData.endDate
            )
        } ?: emptyList()
        // The log runs only for zones that have rules.
        if (schedules.isNotEmpty()) {
            Timber.d("ZONE-SCHEDULE: Zone '${zoneData.name}' has ${schedules.size} schedule rules: $schedules")
        }

        // Playlists with nested items are flattened into the zone's item list
        val items = zoneData.items?.let { itemDataList ->
            val expandedItems = ArrayList<ContentItemData>()
            // Flattening goes only one level deep. A playlist with a non-empty items list is
            // replaced by its children in place. A playlist nested inside those children, or a
            // playlist with a null or empty list, stays as a single PLAYLIST item.
            for (itemData in itemDataList) {
                if (itemData.type == "playlist" && !itemData.items.isNullOrEmpty()) {
                    Timber.d("Expanding playlist '${itemData.title}' with ${itemData.items.size} nested items for zone $zoneId")
                    // Order indexes are given after expansion. For example, [A, P{B, C}, D]
                    // becomes A=0, B=1, C=2, D=3.
                    expandedItems.addAll(itemData.items)
                } else {
                    expandedItems.add(itemData)
                }
            }
            // The flattened index becomes each item's order and part of its id, so an item's id
            // changes if anything before it gains or loses nested items.
            expandedItems.mapIndexed { index, itemData ->
                toContentItem(itemData, zoneId, index)
            }
        } ?: emptyList()

        // The transition type is matched without regard to case. A null or unknown value falls
        // back to FADE. The duration is copied unchanged as milliseconds.
        return Zone(
            id = zoneId,
            layoutId = layoutId,
            name = zoneData.name,
            xPercent = finalX,
            yPercent = finalY,
            widthPercent = finalWidth,
            heightPercent = finalHeight,
            zIndex = zoneData.zIndex,
            contentItems = items,
            transitionType = when (zoneData.transitionType?.lowercase()) {
                "none" -> TransitionType.NONE
                "fade" -> TransitionType.FADE
                "slide" -> TransitionType.SLIDE
                else -> TransitionType.FADE
            },
            transitionDurationMs = zoneData.transitionDuration.toLong(),
            allowOffscreen = hasOverlap,
            schedules = schedules,
            createdAt = Instant.now(),
            updatedAt = Instant.now()
        )
    }

    /**
     * Converts ContentItemData to domain ZoneContentItem
     */
    fun toContentItem(itemData: ContentItemData, zoneId: String, order: Int): ZoneContentItem {
        // A null or unrecognised type falls into the else branch. The item is then played as MEDIA
        // rather than dropped, and a warning is logged.
        val itemType = when (itemData.type) {
            "advert" -> ContentItemType.ADVERT
            "web-page" -> ContentItemType.WEB_PAGE
            "media" -> ContentItemType.MEDIA
            "html-package" -> ContentItemType.HTML_PACKAGE
            "playlist" -> ContentItemType.PLAYLIST
            else -> {
                Timber.w("Unknown content item type '${itemData.type}' for '${itemData.title}' — treating as media")
                ContentItemType.MEDIA
            }
        }

        Timber.d("Mapping content item: ${itemData.title}, isMultiscreen=${itemData.isMultiscreen}, hasSettings=${itemData.multiscreenSettings != null}, version=${itemData.version}")

        // Multiscreen items leave the zone and order out of their id, so the same content gets the
        // same id on every screen. Other items include both, so repeats of one content in a zone
        // stay distinct. Playlist items get a null duration; every other type keeps the API
        // duration.
        return ZoneContentItem(
                id = if (itemData.isMultiscreen) "api-content-${itemData.id}" else "api-content-$zoneId-${itemData.id}-$order",
                zoneId = zoneId,
                type = itemType,
            contentId = itemData.id.toString(),
            duration = if (itemData.type == "playlist") null else itemData.duration,
            order = order,
            title = itemData.title,
            url = itemData.url,
            mimeType = itemData.mime,
            isMultiscreen = itemData.isMultiscreen,
            multiscreenSettings = itemData.multiscreenSettings?.let { settings ->
                // Check if this is simplified multiscreen format
                val isSimplified =
                        (settings.scale != null ||
                                settings.offsetX != null ||
                                settings.offsetY != null ||
                                settings.position != null)

                // Only scale, offsetX, offsetY or position select the simplified format. Settings
                // that carry only scaleX, scaleY or pixel fields fall to the legacy branch, which
                // keeps just totalScale and screens.
                if (isSimplified) {
                    // Use simplified multiscreen fields directly
                    Timber.d(
                            "Multiscreen settings found (simplified): totalScale=${settings.totalScale}, " +
                                    "scale=${settings.scale}, offsetX=${settings.offsetX}, offsetY=${settings.offsetY}, " +
                                    "position=${settings.position}, gridAspectRatio=${settings.gridAspectRatio}"
                    )

                    // The simplified format copies the top-level fields and always has an empty
                    // screens list. Per-screen placement then comes from these fields alone.
                    MultiscreenSettings(
                            totalScale = settings.totalScale,
                            scale = settings.scale,
                            scaleX = settings.scaleX,
                            scaleY = settings.scaleY,
                            offsetX = settings.offsetX,
                            offsetY = settings.offsetY,
                            position = settings.position,
                            screens = emptyList(),
                            gridAspectRatio = settings.gridAspectRatio,
                            gridWidth = settings.gridWidth,
                            gridHeight = settings.gridHeight,
                            rotation = settings.rotation,
                            // Pixel-based fields
                            contentWidth = settings.contentWidth,
                            contentHeight = settings.contentHeight,
                            offsetXPx = settings.offsetXPx,
                            offsetYPx = settings.offsetYPx,
                            screenWidth = settings.screenWidth,
                            screenHeight = settings.screenHeight
                    )
                } else {
                    // Legacy format with screens array
                    Timber.d(
                            "Multiscreen settings found (legacy): totalScale=${settings.totalScale}, screens=${settings.screens.size}"
                    )
                    // The loop only logs each screen's values. The mapping below does the
                    // conversion.
                    settings.screens.forEachIndexed { index, screen: ScreenConfigData ->
                        Timber.d(
                                "  Screen ${screen.position}: scale=${screen.scale}, offsetX=${screen.offsetX}, offsetY=${screen.offsetY}"
                        )
                    }

                    // Screen positions shift from the API's 0-based numbering to 1-based, so API
                    // position 0 becomes 1. The top-level scale and offset fields are not passed
                    // here, so they take MultiscreenSettings' defaults.
                    MultiscreenSettings(
                            totalScale = settings.totalScale,
                            screens = settings.screens.map { screenData ->
                        ScreenConfig(
                            position = screenData.position + 1,  // Convert 0-based → 1-based
                            offsetX = screenData.offsetX,
                            offsetY = screenData.offsetY,
                            scale = screenData.scale,
                            contentWidth = screenData.contentWidth,
                            contentHeight = screenData.contentHeight,
                            offsetXPx = screenData.offsetXPx,
                            offsetYPx = screenData.offsetYPx,
                            screenWidth = screenData.screenWidth,
                            screenHeight = screenData.screenHeight
                        )
                    })
                }
            },
            container =
                    itemData.container?.let { container ->
                        Timber.d(
                                "Container found for ${itemData.title}: width=${container.width}, height=${container.height}, x=${container.x}, y=${container.y}"
                        )
                        // The container is copied field for field. Without one, the item's
                        // container is null.
                        Container(
                                width = container.width,
                                height = container.height,
                                x = container.x,
                                y = container.y
                        )
                    },
            filename = itemData.filename,
            indexPath = itemData.indexPath,
            localHtmlPath = null,
            version = itemData.version,
            fit = itemData.fit?.let { fitStr: String ->
                try {
                    // The fit string is uppercased and matched against FitMode constant names. A
                    // value with no matching constant throws, and the catch turns that into a null
                    // fit, so one bad value does not stop the item from mapping.
                    FitMode.valueOf(fitStr.uppercase())
                } catch (e: Exception) {
                    Timber.e(e, "Failed to parse fit mode: $fitStr")
                    null
                }
            },
            scheduledTime = itemData.scheduledTime,  // CMS schedule start timestamp
            scheduledTimes = itemData.scheduled_times?.takeIf { it.isNotEmpty() }?.map { slotData ->
                // Extract multi-slot timestamps
                ScheduledTimeSlot(
                    scheduledStartUnixMs = slotData.scheduled_start_unix_ms,
                    scheduledEndUnixMs = slotData.scheduled_end_unix_ms,
                    loopNumber = slotData.loop_number
                )
            } ?: itemData.scheduledStartUnixMs?.let { startMs ->
                // No scheduled_times array but has direct start/end fields
                listOf(ScheduledTimeSlot(
                    scheduledStartUnixMs = startMs,
                    scheduledEndUnixMs = itemData.scheduledEndUnixMs ?: (startMs + (itemData.duration * 1000L)),
                    loopNumber = 0
                ))
            } ?: itemData.scheduledTime?.let { startMs ->
                // Fallback: scheduledTime is in milliseconds (Unix epoch)
                listOf(ScheduledTimeSlot(
                    scheduledStartUnixMs = startMs,
                    scheduledEndUnixMs = startMs + (itemData.duration * 1000L),
                    loopNumber = 0
                ))
            },
            deliveryMode = DeliveryMode.fromString(itemData.deliveryMode),
            timeoutMs = itemData.timeoutMs,
            refreshIntervalMs = itemData.refreshIntervalMs,
            headers = itemData.headers,
            createdAt = Instant.now(),
        ).also { item ->
            // Debug logging for timestamp tracking
            val scheduledTimes = item.scheduledTimes
            // scheduledTimes was filled by the first source present: a non-empty scheduled_times
            // array; otherwise scheduledStartUnixMs, with its end or start + duration × 1000;
            // otherwise scheduledTime + duration × 1000. For example, a start of 1000 with a
            // duration of 10 gives an end of 11000 and loopNumber 0. These logs report which
            // source the item ended up with.
            if (!scheduledTimes.isNullOrEmpty()) {
                Timber.d("CMS-TIMESTAMP: Content '${item.title}' has ${scheduledTimes.size} scheduled times, " +
                          "first=${scheduledTimes.first().scheduledStartUnixMs}, isMultiscreen=${item.isMultiscreen}")
            } else if (item.scheduledTime != null) {
                Timber.d("CMS-TIMESTAMP: Content '${item.title}' has legacy scheduledTime=${item.scheduledTime}, isMultiscreen=${item.isMultiscreen}")
            } else {
                Timber.w("CMS-TIMESTAMP: Content '${item.title}' has NO scheduledTime (will play immediately), isMultiscreen=${item.isMultiscreen}")
            }
        }
    }

    /**
     * Parses percentage strings to Float values
     * Example: "50%" → 0.5f, "25.5%" → 0.255f
     */
    fun parsePercentage(percentageString: String): Float {
        // Every '%' is removed and surrounding whitespace is trimmed before dividing by 100. For
        // example, " 12.5 % " gives 0.125. A value without '%' is still treated as a percent, so
        // "1" gives 0.01.
        return try {
            val cleaned = percentageString.replace("%", "").trim()
            cleaned.toFloat() / 100f
        } catch (e: NumberFormatException) {
            Timber.e(e, "Failed to parse percentage: $percentageString")
            // An unparseable string, including an empty one, becomes 0. A zone with a bad width or
            // height therefore gets zero size instead of the whole layout failing.
            0f  // Fallback to 0% on error
        }
    }
}
