package io.brararen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import io.brararen.ui.viewmodel.ApiSettingsViewModel
import timber.log.Timber

/**
 * The activity's screen: the app content on a surface turned by the stored screen rotation.
 */
@Composable
fun MainScreen(model: ApiSettingsViewModel = hiltViewModel()) {
    val settings by model.settings.collectAsState()
    SurfaceContentLambda(settings.screenRotation)
}

/**
 * Logs a changed screen rotation; the body of the effect MainActivity launches (RotationLogger).
 */
internal fun logRotation(rotation: Int?) {
    Timber.d("Screen rotation updated: $rotation degrees")
}
