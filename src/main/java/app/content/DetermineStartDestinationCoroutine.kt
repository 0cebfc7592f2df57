package app.content

import app.di.BooleanConstants
import io.brararen.ui.AppViewModel

suspend fun determineStartDestination(model: AppViewModel) {
    // When the bypass flag is set, the registration check is skipped entirely.
    if (BooleanConstants.BYPASS_REGISTRATION) {
        model.mutableState.value = "layout_test"
        return
    }

    model.mutableState.value = if (model.registrationRepository.isDeviceRegistered()) "layout_test" else "registration"
}
