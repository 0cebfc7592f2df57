/*
 * Copies the focused flag of each FocusState change into the held MutableState, so composition can
 * react to focus.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FocusStateReporter(
    private val isFocusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        isFocusedState.value = state.isFocused
    }
}
