/*
 * Builds a composable block that shows InstallingDialog with the given text.
 */
package app.ui.component

import androidx.compose.runtime.Composable

fun textContentLambda(text: String): @Composable () -> Unit = { InstallingDialog(text) }
