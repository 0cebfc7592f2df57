package io.brararen.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.playback.UpdateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.repository.DeviceRegistrationRepository

@HiltViewModel
internal class AppViewModel
    @Inject
    constructor(
        private val registrationRepository: DeviceRegistrationRepository,
        private val appUpdateService: UpdateManager,
    ) : ViewModel() {
        // Null until the launch in init completes, so observers need to treat null as not yet
        // decided.
        private val mutableState = MutableStateFlow<AppState?>(null)
        val state: StateFlow<AppState?> = mutableState.asStateFlow()

        // Exposed as the update manager's own flow, with no copy held in this view model.
        val updateState = appUpdateService.updateState

        init {
            viewModelScope.launch {
                mutableState.value = determineStartDestinationsCoroutine()
            }
        }

    }
