/*
 * Converts the network schedule graph into the domain ScheduleGraph by copying each field
 * directly, with no validation or defaults. Screen schedule rules stay an ordered list. Playlists
 * and layouts become maps keyed by the string form of their ids. Item-level and zone-level
 * schedule rules share one conversion extension in the companion. The mapper holds no state, so
 * one shared instance does all conversions.
 */
package app.playback

import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.LayoutSchedule
import io.brararen.domain.model.PlaylistItemSchedule
import io.brararen.domain.model.PlaylistSchedule
import io.brararen.domain.model.ScheduleGraph
import io.brararen.domain.model.ScreenScheduleRule
import io.brararen.domain.model.ZoneSchedule
import io.brararen.network.api.ItemScheduleRuleData
import io.brararen.network.api.ScheduleGraphData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ScheduleGraphMapper @Inject constructor() {
    /**
     * screenSchedules keep their input order; nothing here sorts by priority or sortOrder, so any
     * ordering must happen where the graph is evaluated.
     */
    fun toScheduleGraph(data: ScheduleGraphData): ScheduleGraph {
        // associateBy keeps the last entry for a repeated key, so if two layouts both have id 5,
        // only the later one remains under "5". Lookups into either map must use the id's toString
        // form.
        return ScheduleGraph(
            screenId = data.screenId,
            screenName = data.screenName,
            version = data.version,
            cacheHash = data.cacheHash,
            serverTimeUnixMs = data.serverTimeUnixMs,
            screenSchedules = data.screenSchedules.map { s ->
                ScreenScheduleRule(
                    id = s.id,
                    name = s.name,
                    type = s.type,
                    playlistId = s.playlistId,
                    layoutId = s.layoutId,
                    priority = s.priority,
                    isException = s.isException,
                    isFallback = s.isFallback,
                    isActive = s.isActive,
                    startDate = s.startDate,
                    endDate = s.endDate,
                    startTime = s.startTime,
                    endTime = s.endTime,
                    daysOfWeek = s.daysOfWeek,
                    recurrenceType = s.recurrenceType,
                    recurrenceSettings = s.recurrenceSettings,
                    timezone = s.timezone,
                    sortOrder = s.sortOrder
                )
            },
            playlists = data.playlists.associateBy({ it.id.toString() }) { p ->
                PlaylistSchedule(
                    id = p.id,
                    name = p.name,
                    version = p.version,
                    items = p.items.map { i ->
                        PlaylistItemSchedule(
                            id = i.id,
                            order = i.order,
                            duration = i.duration,
                            contentId = i.contentId,
                            contentType = i.contentType,
                            isMultiscreen = i.isMultiscreen,
                            schedules = i.schedules.map { it.toItemScheduleRule() }
                        )
                    }
                )
            },
            layouts = data.layouts.associateBy({ it.id.toString() }) { l ->
                LayoutSchedule(
                    id = l.id,
                    name = l.name,
                    version = l.version,
                    zones = l.zones.map { z ->
                        ZoneSchedule(
                            id = z.id,
                            name = z.name,
                            zIndex = z.zIndex,
                            playlistId = z.playlistId,
                            schedules = z.schedules.map { it.toItemScheduleRule() }
                        )
                    }
                )
            }
        )
    }

    /**
     * Placing the extension in the companion lets playlist items and zones, and any code importing
     * it, share one rule mapping.
     */
    companion object {
        /**
         * Copies the ten rule fields one to one; date, time, day and timezone values pass through
         * unparsed.
         */
        fun ItemScheduleRuleData.toItemScheduleRule(): ItemScheduleRule {
            return ItemScheduleRule(
                id = id,
                startTime = startTime,
                endTime = endTime,
                daysOfWeek = daysOfWeek,
                recurrenceType = recurrenceType,
                recurrenceSettings = recurrenceSettings,
                timezone = timezone,
                priority = priority,
                startDate = startDate,
                endDate = endDate
            )
        }
    }
}
