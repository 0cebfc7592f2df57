/*
 * Holds the API settings as a state flow seeded with a default ApiSettings() and launches
 * loadSettings in viewModelScope when constructed. The UI observes the read-only settings flow,
 * while _settings stays internal so code in the same module can replace its value.
 */
package io.brararen.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.brararen.domain.model.ApiSettings
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import collectors.loadSettings

@HiltViewModel
class ApiSettingsViewModel @Inject constructor(
    internal val apiSettingsRepository: ApiSettingsRepository
) : ViewModel() {
    
    /**
     * Seeded with a default instance so observers get a value before any loading completes.
     */
    internal val _settings = MutableStateFlow(ApiSettings())
    val settings: StateFlow<ApiSettings> = _settings.asStateFlow()
    
    private val _status = MutableStateFlow<String?>(null)
    private val _isSaving = MutableStateFlow(false)
    
    init {
        // Load settings asynchronously
        viewModelScope.launch {
            loadSettings()
        }
    }
}
