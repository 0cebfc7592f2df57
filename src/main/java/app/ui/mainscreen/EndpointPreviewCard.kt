/*
 * Shows a small label with the display URL derived from the current API settings beneath it.
 * Because apiSettingsState.value is read during composition, the URL text recomposes whenever that
 * state changes.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
 * As a ColumnScope extension, it can only be called from inside a Column's content. It still lays
 * out its own inner Column with 16 dp padding.
 */
@Composable
internal fun ColumnScope.EndpointPreviewCard(apiSettingsState: State<ApiSettings>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Endpoint Preview:",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // getScreenDisplayUrl is called again on every recomposition, and nothing here caches its
        // result.
        Text(
            apiSettingsState.value.getScreenDisplayUrl(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
