package app.ui.mainscreen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Tells where the settings below come from, in the same padded text as CardTextContent.
 */
@Composable
internal fun ColumnScope.ApiSettingsInfoContent() {
    CardTextContent(
        text = "These settings are set when the screen is paired and are read-only here.",
        compact = false
    )
}
