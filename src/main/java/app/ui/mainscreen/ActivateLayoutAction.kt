/*
 * Activates one layout when invoked, for example as a click handler. It launches a coroutine in
 * the view model's scope and asks the layout repository to make that layout active. The outcome
 * goes to the log and, as a user-facing message, into the view model's mutableLastError field.
 */
package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.domain.model.Layout
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

internal class ActivateLayoutAction(private val viewModel: MainViewModel, private val layout: Layout) : () -> Unit {
    override fun invoke() {
        val layoutId = layout.id
        viewModel.viewModelScope.launch {
            // fold writes either the check-marked success text or the error's message into
            // mutableLastError, so that one field carries both confirmations and failures.
            viewModel.layoutRepository.setActiveLayout(layoutId).fold(
                onSuccess = {
                    viewModel.mutableLastError.value = "\u2713 Layout activated! Open the player to see it."
                    AppLogger.d("Activated layout: $layoutId")
                },
                onFailure = { error ->
                    viewModel.mutableLastError.value = "Error: ${error.message}"
                    AppLogger.e(error, "Failed to activate layout")
                }
            )
        }
    }
}
