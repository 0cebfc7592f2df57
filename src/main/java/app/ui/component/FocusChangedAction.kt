/*
 * Copies whether a component has focus into a Boolean state on every focus change.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class FocusChangedAction(
    private val focusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        focusedState.value = focus.isFocused
    }
}
