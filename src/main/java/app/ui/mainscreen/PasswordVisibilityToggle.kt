/*
 * An icon button that flips a caller-owned boolean state on each tap. While the value is true it
 * shows the hide icon and label, and while it is false it shows the show icon and label.
 */
package app.ui.mainscreen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(visibleState: MutableState<Boolean>) {
    // Writing visibleState recomposes this icon and any field that reads the same state.
    IconButton(onClick = { visibleState.value = !visibleState.value }) {
        Icon(
            if (visibleState.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (visibleState.value) "Hide token" else "Show token"
        )
    }
}
