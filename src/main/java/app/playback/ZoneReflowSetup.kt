package app.playback

import app.util.AppLogger
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Set up combine for active zone tracking
 *
 * Collects zone state flows and emits set of active zone IDs
 */
internal class ZoneReflowSetup(
    private val zones: Map<String, ZonePlayerController>,
    private val manager: ZonePlayerManagerImpl
) {

    /**
     * Suspends for as long as the combined flow runs. combine emits nothing until every zone's
     * statusFlow has emitted once, so activeZoneIdsState stays unchanged until then.
     */
    suspend operator fun invoke() {
        // Map each zone's active state to a (zoneId, active) pair
        val zoneStateFlows = zones.entries.map { (zoneId, controller) ->
            controller.statusFlow.map { zoneId to it }
        }

        AppLogger.d("ZONE-REFLOW: Setting up combine for ${zoneStateFlows.size} zone players: ${zones.keys}")

        // Combine all zone flows to track active zones
        combine(*zoneStateFlows.toTypedArray()) { zoneStates ->
            val activeIds = zoneStates
                .filter { it.second }
                .map { it.first }
                .toSet()

            AppLogger.d("ZONE-REFLOW: combine emitted: pairs=${zoneStates.toList()}, activeIds=$activeIds")
            activeIds
        }.collect { activeIds ->
            manager.activeZoneIdsState.value = activeIds
            AppLogger.i("ZONE-REFLOW: Active zone IDs updated: $activeIds (all zones: ${zones.keys})")
        }
    }
}
