/*
 * Keeps two fixed Composable row contents, small white labels reading Test Error and Send Now, as
 * top-level values so each use shares one lambda instance.
 */
package app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Button content lambdas for ZoneContainer. */
private val testErrorLambda: @Composable RowScope.() -> Unit = { Text("Test Error", color = Color.White, fontSize = 10.sp) }
private val sendNowLambda: @Composable RowScope.() -> Unit = { Text("Send Now", color = Color.White, fontSize = 10.sp) }
