/*
 * Renders the "update ready" dialog body: a headline, a line naming the downloaded version, and a
 * right-aligned row holding a dismiss button and an install button. Each button keeps its own
 * remembered focus flag, updated by onFocusChanged and passed to focusHighlight. Initial focus
 * goes to the install button through a FocusRequester that is requested once after first
 * composition. The caller supplies both actions, and this composable keeps no state beyond focus.
 */
package app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ReadyToInstallContent(
    version: String,
    onDismiss: () -> Unit,
    onInstall: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Update Ready",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            "Version $version has been downloaded and is ready to install.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Arrangement.spacedBy with Alignment.End packs both buttons against the right edge with
        // an 8 dp gap, dismiss first.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            val focusRequester = remember { FocusRequester() }
            // The Unit key makes this effect run only on first composition, so later
            // recompositions do not pull focus back to install. The requester must already be
            // attached by the time it runs.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
            // There are separate flags because each button's highlight depends only on its own
            // focus.
            var focused1 by remember { mutableStateOf(false) }
            var focused2 by remember { mutableStateOf(false) }

            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .onFocusChanged { focused1 = it.isFocused }
                    .then(focusHighlight(focused1)),
                content = ButtonLabelLambdas.dismissLabel,
            )
            // Only this button is attached to focusRequester, so it is the default target when the
            // dialog appears.
            Button(
                onClick = onInstall,
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged { focused2 = it.isFocused }
                    .then(focusHighlight(focused2)),
                content = ButtonLabelLambdas.installLabel,
            )
        }
    }
}
