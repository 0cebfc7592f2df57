/*
 * Draws a centred column from its two arguments alone: a heading, the version being fetched, a
 * progress bar and a percentage.
 */
package app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Download progress of an update; progress runs from 0 to 1.
 */
@Composable
fun ColumnScope.DownloadProgressContent(version: String, progress: Float) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Downloading Update",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            text = "Version $version",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The bar and the percentage text below read the same progress value; this Material 3
        // overload takes it through a lambda.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        // The percentage is truncated, so 0.999 shows 99% and only 1.0 shows 100%; values outside
        // 0 to 1 still print as they are, so 1.2 shows 120%.
        Text(
            text = "${(progress * 100).toInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
