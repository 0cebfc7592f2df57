/*
 * Renders one row for the API settings card: a "Status:" label on the left and, pushed to the far
 * edge, a configured or not-configured marker taken from the current settings.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.brararen.domain.model.ApiSettings

/**
 * API Status content
 */
@Composable
fun ColumnScope.ApiStatusCardContent(settingsState: State<ApiSettings>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text("Status:", style = MaterialTheme.typography.labelMedium)
        // The settings are read through settingsState.value during composition, so the marker is
        // redrawn whenever the State holds a new ApiSettings; only isConfigured() decides which
        // text shows.
        Text(
            text = if (settingsState.value.isConfigured()) "✓ Configured" else "⚠ Not Configured",
            style = MaterialTheme.typography.labelMedium
        )
    }
}
