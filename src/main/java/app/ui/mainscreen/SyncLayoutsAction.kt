package app.ui.mainscreen

import io.brararen.ui.screen.MainViewModel

/**
 * Launches MediaCache in the scope from CompareUtils.viewModelScope and returns without waiting
 * for it.
 */
internal class SyncLayoutsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        CompareUtils.launch(CompareUtils.viewModelScope(viewModel), block = MediaCache(viewModel))
    }
}
