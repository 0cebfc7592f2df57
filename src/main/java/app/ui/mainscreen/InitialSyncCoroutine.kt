/*
 * Decides at startup whether to fetch content. After a half-second delay it reads the first active
 * layout. When there is no layout or it has no zones, it shows a loading message and starts
 * loadFromApi.
 */
package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal suspend fun initialSyncCoroutine(viewModel: MainViewModel) {
    delay(500)

    val activeLayout = viewModel.layoutRepository.getActiveLayout().firstOrNull()
    // A layout with zones counts as existing content even if those zones hold no items, which is
    // looser than ActiveLayoutCollector's check.
    val hasExistingContent = activeLayout != null && activeLayout.zones.isNotEmpty()

    if (!hasExistingContent) {
        AppLogger.d("No content found - triggering initial sync from API")
        viewModel.mutableLastError.value = "Loading content from server..."
        // Launched separately in viewModelScope, so this function returns before the sync
        // finishes.
        viewModel.viewModelScope.launch { viewModel.loadFromApi() }
    } else {
        AppLogger.d("Content already exists, skipping initial sync")
    }
}
