package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

/**
 * Reloads the layouts from the bundled screenDisplay.json in the view model's scope and returns
 * without waiting for it.
 */
internal class ReloadLayoutsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.viewModelScope.launch { viewModel.loadFromLocalJson() }
    }
}
