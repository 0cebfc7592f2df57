/*
 * Adapts a Compose focus callback into a Boolean state that is true while the observed element
 * holds focus.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class FocusStateLambda(private val focusState: MutableState<Boolean>) :
    (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        this.focusState.value = focusState.isFocused
    }
}
