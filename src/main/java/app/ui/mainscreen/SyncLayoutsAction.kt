package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

/**
 * Launches loadFromApi in the view model's scope and returns without waiting for it.
 */
internal class SyncLayoutsAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.viewModelScope.launch { viewModel.loadFromApi() }
    }
}
