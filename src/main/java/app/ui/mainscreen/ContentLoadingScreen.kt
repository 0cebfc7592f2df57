/*
 * Watches the state of every zone player it is given, reports when loading is done, and meanwhile
 * shows a spinner with one line per downloading zone. The states collected at the top drive both
 * the readiness check and the list below, so a state change recomposes both.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.playback.PlaybackState
import app.playback.ZonePlayerController

/**
 * Shown while the zones fetch their content: each downloading zone's progress, then [onLoaded]
 * once every zone has its content ready (or has failed, or has no items to load).
 */
@Composable
fun ContentLoadingScreen(
    progress: Map<String, ZonePlayerController>,
    onLoaded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // key ties each collection to its zone id, so adding or removing zones does not hand one
    // zone's collected state to another.
    val states = progress.mapValues { (zoneId, player) ->
        key(zoneId) { player.state.collectAsState().value }
    }
    // An empty map never counts as loaded. Error counts as done, so one failed zone cannot hold
    // the screen; Idle counts only for a zone with no content items.
    val allLoaded = progress.isNotEmpty() && progress.all { (zoneId, player) ->
        when (states[zoneId]) {
            is PlaybackState.Ready, is PlaybackState.Playing, is PlaybackState.Buffering,
            is PlaybackState.Completed, is PlaybackState.Error -> true
            is PlaybackState.Idle -> player.zone.contentItems.isEmpty()
            else -> false
        }
    }
    // Runs again whenever allLoaded changes, so onLoaded fires on each change to true, not only
    // the first.
    LaunchedEffect(allLoaded) {
        if (allLoaded) onLoaded()
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(color = Color.White)
            Text("Loading content...", color = Color.White, style = MaterialTheme.typography.bodyLarge)
            states.forEach { (zoneId, state) ->
                if (state is PlaybackState.Downloading) {
                    // Falls back to the zone id when no player is found for it; a progress of 0.5
                    // prints as 50%.
                    val name = progress[zoneId]?.zone?.name ?: zoneId
                    Text(
                        "$name: ${state.message} (${(state.progress * 100).toInt()}%)",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
