/*
 * Watches active-layout emissions and sets the view model's syncing flag to true once the active
 * layout has at least one zone holding content items. Emissions with zones but no items are only
 * logged.
 */
package app.ui.mainscreen

import app.util.AppLogger
import io.brararen.domain.model.Layout
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveLayoutCollector(private val viewModel: MainViewModel) : FlowCollector<Layout?> {
    override suspend fun emit(value: Layout?) {
        // Null layouts and layouts without zones are skipped silently.
        if (value != null && value.zones.isNotEmpty()) {
            if (value.zones.any { zone -> zone.contentItems.isNotEmpty() }) {
                AppLogger.d("Active layout found with content items, navigating to player")
                viewModel.mutableSyncing.value = true
            } else {
                AppLogger.d("Layout found but zones have no content items yet")
            }
        }
    }
}
