/*
 * Reloads the active layout into the zone players and drives LayoutPlayerViewModel's _uiState
 * through the outcome. It checks the view model's zonePlayerStates to decide whether to show
 * Loading, then takes one value from the repository's active-layout flow and logs its zones and
 * items. It then hands the layout to zonePlayerManager.loadLayout, and any failure result or
 * thrown exception ends in ViewState.Error.
 */
package io.brararen.ui.viewmodel

import kotlinx.coroutines.flow.first
import app.util.AppLogger

// Coroutine classes for LayoutPlayerViewModel

// Complete player reset: reloads the active layout in the background
class CompletePlayerResetCoroutine(private val viewModel: LayoutPlayerViewModel) {
    suspend fun run() {
        try {
            AppLogger.d("Starting background content update...")
            
            // Check if we already have content playing
            val hasCurrentContent = viewModel.zonePlayerStates.value.isNotEmpty()
            
            // When players already exist the UI state is not touched here, so the current content
            // stays on screen while the new layout loads.
            if (hasCurrentContent) {
                AppLogger.d("SYNC: Current content playing - will background-load refreshed layout")
                // Don't show loading, keep current content visible
            } else {
                AppLogger.d("SYNC: No current content - showing loading state")
                viewModel._uiState.value = io.brararen.ui.viewmodel.ViewState.Loading
            }
            
            // Reload layout in background
            val layout = viewModel.layoutRepository.getActiveLayout().first()
            
            // first() suspends until the flow emits and takes that single value; a null value
            // means Empty is shown and no players are loaded.
            if (layout == null) {
                AppLogger.d("No active layout found")
                viewModel._uiState.value = io.brararen.ui.viewmodel.ViewState.Empty
            } else {
                // Log layout details for debugging
                AppLogger.d("SYNC: Reloading layout '${layout.name}' v${layout.version} " +
                    "with ${layout.zones.size} zones, items: ${layout.zones.flatMap { it.contentItems }.joinToString(", ") { it.title ?: it.id }}")
                layout.zones.forEachIndexed { idx, zone ->
                    AppLogger.d("  Zone $idx: ${zone.name}, items: ${zone.contentItems.size}")
                    zone.contentItems.forEachIndexed { itemIdx, item ->
                        AppLogger.d("    Item $itemIdx: ${item.title} (${item.url})")
                    }
                }
                
                // Reload layout
                val result = viewModel.zonePlayerManager.loadLayout(layout)
                
                // Ready is set only when Loading was shown above; with content already playing,
                // whatever state the screen had is kept.
                result.onSuccess {
                    AppLogger.d("SYNC: Layout reload complete")
                    // Only update UI state if we were showing loading
                    if (!hasCurrentContent) {
                        viewModel._uiState.value = io.brararen.ui.viewmodel.ViewState.Ready
                    }
                }.onFailure { error ->
                    AppLogger.e(error, "Failed to load layout")
                    // A failed reload sets Error even if old content was playing, so the UI state
                    // no longer reflects that content.
                    viewModel._uiState.value = io.brararen.ui.viewmodel.ViewState.Error(error.message ?: "Failed to load layout")
                }
            }
        } catch (e: Exception) {
            // Covers exceptions from the repository, from loadLayout or from the logging; a null
            // message falls back to the fixed text.
            AppLogger.e(e, "Failed to update content")
            viewModel._uiState.value = io.brararen.ui.viewmodel.ViewState.Error(e.message ?: "Failed to update content")
        }
    }
}
