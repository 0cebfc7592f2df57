/*
 * Publishes the start destination: layout_test when BYPASS_REGISTRATION is set or the device is
 * registered, otherwise registration.
 */
package app.content

import io.brararen.BuildConfig
import io.brararen.ui.AppViewModel

internal suspend fun determineStartDestination(model: AppViewModel) {
    if (BuildConfig.BYPASS_REGISTRATION) {
        model.mutableState.value = "layout_test"
        return
    }

    model.mutableState.value = if (model.registrationRepository.isDeviceRegistered()) "layout_test" else "registration"
}
