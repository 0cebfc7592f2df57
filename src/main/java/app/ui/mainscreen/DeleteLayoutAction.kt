/*
 * Deletes one layout when invoked, for example as a click handler. It launches a coroutine in the
 * view model's scope and calls the repository's deleteLayout. The result is logged and reported to
 * the user through the shared mutableLastError field.
 */
package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.domain.model.Layout
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

internal class DeleteLayoutAction(private val viewModel: MainViewModel, private val layout: Layout) : () -> Unit {
    override fun invoke() {
        val layoutId = layout.id
        viewModel.viewModelScope.launch {
            // On success the check-marked text goes into mutableLastError, and on failure the
            // error's message does.
            viewModel.layoutRepository.deleteLayout(layoutId).fold(
                onSuccess = {
                    viewModel.mutableLastError.value = "\u2713 Layout deleted"
                    AppLogger.d("Deleted layout: $layoutId")
                },
                onFailure = { error ->
                    viewModel.mutableLastError.value = "Error: ${error.message}"
                    AppLogger.e(error, "Failed to delete layout")
                }
            )
        }
    }
}
