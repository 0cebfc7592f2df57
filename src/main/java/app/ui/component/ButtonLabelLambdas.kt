/*
 * Keeps each button label as one shared composable lambda, which the dialog passes as a button's
 * row content.
 */
package app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels of the ready-to-install dialog's buttons.
 */
internal object ButtonLabelLambdas {
    val dismissLabel: @Composable RowScope.() -> Unit = { Text("Dismiss") }
    val installLabel: @Composable RowScope.() -> Unit = { Text("Install") }
}
