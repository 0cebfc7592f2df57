/*
 * Passes the click handler and icon content straight through to a Material3 IconButton.
 */
package app.ui.mainscreen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ActionIconButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    IconButton(onClick = onClick, content = content)
}
