/*
 * Exposes a nullable string state that starts as null, alongside the update manager's update
 * state. At construction it launches determineStartDestination with this instance in
 * viewModelScope, so that work is cancelled when the view model is cleared.
 */
package io.brararen.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content.determineStartDestination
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
        internal val registrationRepository: DeviceRegistrationRepository,
        internal val appUpdateService: UpdateManager,
    ) : ViewModel() {
        // Internal rather than private so code in the same module that holds this instance, such
        // as determineStartDestination, can write it.
        internal val mutableState = MutableStateFlow<String?>(null)
        val state: StateFlow<String?> = mutableState.asStateFlow()

        val updateState = appUpdateService.updateState

        init {
            viewModelScope.launch {
                determineStartDestination(this@AppViewModel)
            }
        }

    }
