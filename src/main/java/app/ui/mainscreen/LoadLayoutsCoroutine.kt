package app.ui.mainscreen

import io.brararen.ui.screen.MainViewModel

/**
 * Load all layouts from cache
 */
suspend fun MainViewModel.loadLayouts() {
    // Suspends while the flow emits; each emission replaces the whole cache state.
    layoutRepository.getAllLayouts().collect { layouts ->
        this.mutableCacheState.value = layouts
    }
}
