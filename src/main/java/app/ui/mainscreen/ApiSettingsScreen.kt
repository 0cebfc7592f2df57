/*
 * Shows the API connection settings as a scrolling, read-only form inside a scaffold with a back
 * arrow in the top bar. Values come from the view model's settings flow, which is collected once
 * and read through a delegate, while the same State object is handed on to the preview and status
 * cards. The four text fields are disabled and ignore edits, so the screen only displays what the
 * view model holds. A local flag decides whether the bearer token is shown or masked, and the
 * bottom card's colour follows whether the settings count as configured.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import io.brararen.ui.viewmodel.ApiSettingsViewModel

/**
 * Opt-in is required because TopAppBar and TopAppBarDefaults are marked experimental in Material
 * 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApiSettingsScreen(
    onBackClick: () -> Unit = NoOpLambda.INSTANCE,
    model: ApiSettingsViewModel = hiltViewModel(),
) {
    // The State wrapper is kept alongside its delegated value because EndpointPreviewCard and
    // ApiStatusCardContent take the wrapper rather than a snapshot.
    val settingsState = model.settings.collectAsState()
    val state by settingsState
    // remember keeps the flag across recompositions, and it starts false so the token is masked on
    // first display.
    val passwordVisible = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("API Settings") },
                navigationIcon = {
                    ActionIconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                ApiSettingsInfoContent()
            }

            // readOnly, enabled = false and an empty onValueChange make this field a mirror of
            // state.baseUrl that changes only when the settings flow emits.
            OutlinedTextField(
                value = state.baseUrl,
                onValueChange = {  },
                label = { Text("API Base URL") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                readOnly = true,
                enabled = false
            )

            OutlinedTextField(
                value = state.authServerUrl,
                onValueChange = {  },
                label = { Text("Auth Server URL") },
                placeholder = { Text("https://auth.server.example:443") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                readOnly = true,
                enabled = false
            )

            OutlinedTextField(
                value = state.screenId,
                onValueChange = {  },
                label = { Text("Screen ID") },
                placeholder = { Text("Enter screen ID assigned from the sign server") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                readOnly = true,
                enabled = false
            )

            // While passwordVisible is false the token is drawn through
            // PasswordVisualTransformation as mask characters, and the trailing toggle receives
            // the MutableState itself so it can flip the flag.
            OutlinedTextField(
                value = state.bearerToken,
                onValueChange = {  },
                label = { Text("Bearer Token") },
                placeholder = { Text("Enter your device token") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                readOnly = true,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    PasswordVisibilityToggle(
                        visibleState = passwordVisible,
                    )
                },
                enabled = false
            )

            // Both values must be non-blank, so an empty or whitespace-only screenId hides the
            // preview card even when baseUrl is set.
            if (state.baseUrl.isNotBlank() && state.screenId.isNotBlank()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    EndpointPreviewCard(
                        apiSettingsState = settingsState,
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The colour is picked on each recomposition from state.isConfigured(), giving
            // primaryContainer when it is true and errorContainer when it is false.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (state.isConfigured()) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.errorContainer
                    }
                )
            ) {
                ApiStatusCardContent(
                    settingsState = settingsState,
                )
            }
        }
    }

}
