/*
 * Sets a Boolean state to true each time it is called.
 */
package app.ui.component

import androidx.compose.runtime.MutableState

class SetTrueAction(
    private val visibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        visibleState.value = true
    }
}
