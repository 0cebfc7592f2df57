package app.ui.mainscreen

import app.ui.coroutines.CoroutineDelays
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun initialSyncCoroutine(viewModel: MainViewModel) {
    // Waits 500 ms before reading the active layout.
    CoroutineDelays.delay(500)

    val activeLayout = viewModel.layoutRepository.getActiveLayout().firstOrNull()
    // Zones alone count as content, even when no zone has content items.
    val hasExistingContent = activeLayout != null && activeLayout.zones.isNotEmpty()

    if (!hasExistingContent) {
        AppLogger.d("No content found - triggering initial sync from API")
        viewModel.mutableLastError.value = "Loading content from server..."
        // Launched separately, so this function returns without waiting for the sync.
        CompareUtils.launch(CompareUtils.viewModelScope(viewModel), block = MediaCache(viewModel))
    } else {
        AppLogger.d("Content already exists, skipping initial sync")
    }
}
