/*
 * Feeds every active-layout emission from the repository into an ActiveLayoutCollector, suspending
 * while the flow is collected.
 */
package app.ui.mainscreen

import io.brararen.ui.screen.MainViewModel

internal suspend fun checkNavigateCoroutine(viewModel: MainViewModel) {
    viewModel.layoutRepository.getActiveLayout().collect(ActiveLayoutCollector(viewModel))
}
