package app.playback

import kotlinx.coroutines.launch
import app.util.AppLogger

class AdvanceZoneCoroutine(
    private val zone: ZonePlayerController,
    private val zoneKey: String
) {
    suspend fun run() {
        zone.seekToStart()
        AppLogger.instance.d("OVERLAY: Advanced zone $zoneKey, now resuming playback")
        zone.skipToNext()
    }
}

class ResumeRegularPlayback(private val manager: ZonePlayerManagerImpl) {
    suspend fun run() {
        val currentState = manager.zonePlayersState.value

        AppLogger.instance.d("OVERLAY: Resuming regular playback after overlay hidden")

        // Advance all regular zones to their next items
        for ((zoneId, player) in currentState) {
            if (zoneId == "fullscreen-zone") continue

            AppLogger.instance.d("OVERLAY: Advancing zone $zoneId to next item after multiscreen")

            // Each zone advances in its own coroutine on the manager scope, so run returns before
            // any zone has advanced and one slow zone does not hold up the rest.
            manager.coroutineScope.launch {
                AdvanceZoneCoroutine(player, zoneId).run()
            }
        }
    }
}
