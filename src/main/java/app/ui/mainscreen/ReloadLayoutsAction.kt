package app.ui.mainscreen

import io.brararen.ui.screen.MainViewModel

/**
 * Starts ReloadLayoutsCoroutine for this view model and returns without waiting for it.
 */
internal class ReloadLayoutsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        CompareUtils.launch(CompareUtils.viewModelScope(viewModel), block = ReloadLayoutsCoroutine(viewModel))
    }
}
