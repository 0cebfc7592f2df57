/*
 * States DeviceRegistrationViewModel publishes: Loading while requesting, ShowCode, Registered,
 * Error with a message, or Idle once polling or refreshing gives up.
 */
package io.brararen.ui.registration

import io.brararen.domain.model.RegistrationCode

sealed class RegistrationState {
    object Idle : RegistrationState()

    object Loading : RegistrationState()

    data class ShowCode(val registrationCode: RegistrationCode) : RegistrationState()

    data class Registered(val screenName: String) : RegistrationState()

    data class Error(val message: String) : RegistrationState()
}
