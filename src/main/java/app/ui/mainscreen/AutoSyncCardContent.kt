/*
 * Renders a fixed two-line auto-sync notice inside a column, with padding shrinking from 16 dp to
 * 8 dp when compact is true. Both lines use onTertiaryContainer, which pairs with a
 * tertiary-container background.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AutoSyncCardContent(compact: Boolean) {
    Column(
        modifier = Modifier.padding(if (compact) 8.dp else 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "🔄 Auto-Sync Enabled",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onTertiaryContainer
        )
        // The 300-second interval is literal text, and nothing in this composable reads an actual
        // sync setting.
        Text(
            text = "Content automatically updates every 300 seconds",
            style = MaterialTheme.typography.bodySmall,
           color = MaterialTheme.colorScheme.onTertiaryContainer
        )
    }
}
