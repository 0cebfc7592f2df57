/*
 * Reads three flows from the view model as Compose state, so any change to the layouts, the status
 * text or the syncing flag redraws the screen. Navigation leaves through the two callbacks the
 * caller passes in. The buttons get click handlers built from the model, and for each layout from
 * that layout as well. The player can also open without a tap, through the effect keyed on the
 * syncing flag.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import io.brararen.BuildConfig
import io.brararen.ui.screen.MainViewModel

/**
 * Layout management: the stored layouts with activate and delete, sync from the server, reload
 * from the bundled file, and the way to the player, which opens by itself once the active layout
 * has content.
 */
@Composable
fun MainScreen(
    onOpenPlayer: () -> Unit,
    onOpenSettings: () -> Unit,
    model: MainViewModel = hiltViewModel(),
) {
    val layouts by model.cacheState.collectAsState()
    val status by model.lastError.collectAsState()
    val isSyncing by model.isSyncing.collectAsState()

    // The effect runs at the first composition and again each time the flag changes. It calls
    // onOpenPlayer only when the flag is true, so a screen entered while syncing is already true
    // leaves for the player at once.
    LaunchedEffect(isSyncing) {
        if (isSyncing) onOpenPlayer()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Layouts", style = MaterialTheme.typography.headlineMedium)
        // The status card appears only while lastError holds a value. A null hides it.
        status?.let { Card { CardTextContent(text = it, compact = true) } }
        // The auto-sync card depends on a build constant, not on runtime state.
        if (BuildConfig.AUTO_SYNC_ENABLED) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                AutoSyncCardContent(compact = true)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // SyncLayoutsAction and ReloadLayoutsAction are built from the model and passed as the
            // click lambdas.
            Button(onClick = SyncLayoutsAction(model)) { Text("Sync") }
            OutlinedButton(onClick = ReloadLayoutsAction(model)) { Text("Reload") }
            OutlinedButton(onClick = onOpenPlayer) { Text("Open Player") }
            OutlinedButton(onClick = onOpenSettings) { Text("Settings") }
        }
        // There is one card per cached layout, in the flow's order. An empty cache shows only the
        // header, status and buttons.
        layouts.forEach { layout ->
            Card(modifier = Modifier.fillMaxWidth()) {
                val marker = if (layout.isActive) " (active)" else ""
                // For a layout named Lobby that is active and has 3 zones, the card reads "Lobby
                // (active) - 3 zones". An inactive one has no marker.
                CardTextContent(text = "${layout.name}$marker - ${layout.zones.size} zones", compact = false)
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each card's handlers capture that card's own layout, so Activate and Delete
                    // act on the row they sit in.
                    Button(onClick = ActivateLayoutAction(model, layout)) { Text("Activate") }
                    OutlinedButton(onClick = DeleteLayoutAction(model, layout)) { Text("Delete") }
                }
            }
        }
    }
}
