/*
 * Writes each FocusState's focused flag into the given MutableState so that readers of that state
 * recompose.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FocusStateUpdater(
    private val isFocusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        isFocusedState.value = state.isFocused
    }
}
