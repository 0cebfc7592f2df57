/*
 * Builds the content of an update prompt: a title, the offered version, an optional release-notes
 * card and three actions whose clicks go straight to the caller's callbacks. The Update Now button
 * receives the initial focus request, and each button tracks its own focus flag, which it passes
 * to focusHighlight.
 */
package app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

/** Update Card */
@Composable
fun UpdateDialogContent(
    version: String,
    releaseNotes: String?,
    onDismiss: () -> Unit,
    onLater: () -> Unit,
    onUpdate: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "App Update Available",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface
        )

        Text(
            text = "Version $version is ready to install.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Notes that are null, empty or only whitespace skip the card, so no empty box is shown.
        if (!releaseNotes.isNullOrBlank()) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                UpdateAvailableContent(releaseNotes)
            }
        }

        // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp gaps, in
        // the order Dismiss, Later, Update Now.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            val buttonFocusRequester = remember { FocusRequester() }
            // Because it is keyed on Unit, this runs once when the row enters composition and not
            // on recomposition. It targets Update Now through the requester attached below.
            LaunchedEffect(Unit) { buttonFocusRequester.requestFocusOnceReady() }
            // Each button has its own remembered flag. onFocusChanged writes the flag, and the
            // next recomposition passes it to focusHighlight.
            var dismissFocused by remember { mutableStateOf(false) }
            var laterFocused by remember { mutableStateOf(false) }
            var updateFocused by remember { mutableStateOf(false) }

            TextButton(
                onClick = onDismiss,
                modifier = Modifier.onFocusChanged { dismissFocused = it.isFocused }.then(focusHighlight(dismissFocused))
            ) {
                Text("Dismiss")
            }
            TextButton(
                onClick = onLater,
                modifier = Modifier.onFocusChanged { laterFocused = it.isFocused }.then(focusHighlight(laterFocused))
            ) {
                Text("Later")
            }
            // The requester is attached here, so the initial focus request goes to Update Now
            // rather than to Dismiss or Later.
            Button(
                onClick = onUpdate,
                modifier = Modifier
                    .focusRequester(buttonFocusRequester)
                    .onFocusChanged { updateFocused = it.isFocused }
                    .then(focusHighlight(updateFocused))
            ) {
                Text("Update Now")
            }
        }
    }
}
