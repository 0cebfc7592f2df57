package collectors

import io.brararen.ui.viewmodel.ApiSettingsViewModel
import app.util.AppLogger

/**
 * Loads settings from the repository and updates local state.
 */
suspend fun ApiSettingsViewModel.loadSettings() {
    // Each emission replaces _settings, so the latest stored settings win.
    apiSettingsRepository.apiSettings.collect { persisted ->
        // Fall back to the default base URL when the stored one is blank
        val baseUrl = if (persisted.baseUrl.isBlank()) {
            "https://app.vendor.example/api/v1/"
        } else {
            persisted.baseUrl
        }
        // The fallback URL is applied only to this in-memory copy; the stored value stays blank.
        val fallbackApplied = persisted.copy(baseUrl = baseUrl)
        _settings.value = fallbackApplied
        AppLogger.d(
            "Loaded API settings: configured=${fallbackApplied.isConfigured()}, " +
                "baseUrl=${fallbackApplied.baseUrl}"
        )
    }
}
