/*
 * Draws one text block in bodyMedium style, padded 8 dp when compact and 16 dp otherwise. Because
 * it is a ColumnScope extension, it can only be called inside a column.
 */
package app.ui.mainscreen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.CardTextContent(text: String, compact: Boolean) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(if (compact) 8.dp else 16.dp)
    )
}
