/*
 * Shows the full-screen player as a Compose screen driven by LayoutPlayerViewModel, whose flows
 * pick what is drawn: a loading screen, a message, a black screen, or the zone layout with a
 * multiscreen overlay on top. While the screen is composed, it hides the system bars and registers
 * a PlayerLifecycleObserver that shares a saveable stopped flag with the view model. A long press
 * anywhere calls onOpenLayouts, and it is detected without taking touches away from the zone
 * content. When loading finishes, the view model is told to start playback through a coroutine in
 * the view model's own scope.
 */
package app.ui.mainscreen

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import app.ui.component.MultiZoneLayout
import app.ui.component.MultiscreenOverlay
import app.ui.component.ZoneContainer
import app.ui.lifecycle.PlayerLifecycleObserver
import io.brararen.domain.model.PlayerSettings
import io.brararen.ui.viewmodel.onContentLoadingComplete
import io.brararen.ui.viewmodel.LayoutPlayerViewModel
import io.brararen.ui.viewmodel.ViewState
import kotlinx.coroutines.launch

@Composable
fun LayoutPlayerScreen(
    onOpenLayouts: () -> Unit,
    model: LayoutPlayerViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val uiState by model.uiState.collectAsState()
    val layout by model.layoutFlow.collectAsState()
    val zonePlayerStates by model.zonePlayerStates.collectAsState()
    val activeZoneIds by model.activeZoneIds.collectAsState()
    val overlayState by model.overlayState.collectAsState()
    // playerSettings is collected with a default PlayerSettings(), so audio muting follows the
    // defaults until the flow first emits; the other flows are collected without an initial value.
    val settings by model.playerSettings.collectAsState(
        initial = PlayerSettings()
    )

    // Hide system UI.
    DisposableEffect(Unit) {
        // If the context is not itself an Activity, window is null, and both the bar hiding and
        // its restore in onDispose are skipped.
        val window = (context as? Activity)?.window
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, window.decorView).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // With this behaviour, a swipe from a screen edge shows the bars only for a
                // moment, and they hide again by themselves.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Only the system bars are shown again here; the decor-fits setting made above is left as
        // it is.
        onDispose {
            if (window != null) {
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Observe the lifecycle owner while this screen is shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Saved with the screen while it waits in the back stack under "main".
    val stopped = rememberSaveable { mutableStateOf(false) }
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed
    // first; the observer gets the same stopped state that survives in the saved state.
    DisposableEffect(lifecycleOwner) {
        val observer = PlayerLifecycleObserver(model, stopped)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // A finger held still for the long-press time anywhere on the screen opens layout management; one
    // lifted or moved sooner is left to the zones. The touch is watched before the zones see it
    // (Initial pass) and never consumed, so a WebView or player under the finger still gets all of it.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).pointerInput(onOpenLayouts) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The loop ends early, with a non-null Unit, once any pointer lifts or moves touchSlop
            // or more from the first down; if the long-press time runs out first, the result is
            // null.
            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.all { it.pressed && (it.position - down.position).getDistance() < viewConfiguration.touchSlop })
            }
            // Example: a finger held still past the timeout gives null and opens the layouts,
            // while a tap lifted sooner or a swipe gives Unit and does nothing.
            if (released == null) onOpenLayouts()
        }
    }) {
        when (val state = uiState) {
            is ViewState.Loading -> {
                ContentLoadingScreen(
                    progress = zonePlayerStates,
                    onLoaded = {
                        AppLogger.debug("Content loading complete, starting playback")
                        model.viewModelScope.launch {
                            model.onContentLoadingComplete()
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
            is ViewState.Empty -> {
                Text(
                    text = "No active layout. Please create and activate a layout.",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
            is ViewState.Error -> {
                Text(
                    text = "Error: ${state.message}",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Red
                )
            }
            is ViewState.Ready, is ViewState.Playing -> {
                // While layout is still null, Ready and Playing draw nothing over the black
                // background.
                layout?.let { currentLayout ->
                    // Observe the position from the StateFlow as state, so changes recompose.
                    val multiscreenInfo = model.syncService.multiscreenFlow.collectAsState().value
                    // A missing position becomes 0; when multiscreenInfo itself is null, the
                    // secondary-screen warning is logged, because isPrimaryScreen cannot be read.
                    val multiscreenPosition = multiscreenInfo?.position
                        ?: run {
                            if (multiscreenInfo != null && multiscreenInfo.isPrimaryScreen) {
                                AppLogger.warn("getScreenPosition: position is null, falling back to 0 for primary screen")
                            } else {
                                AppLogger.warn("getScreenPosition: position is null for secondary screen — " +
                                    "content slice selection will not match any screen config")
                            }
                            0
                        }
                    val disableAudio = settings.disableAudio
                    val enableDebugging = model.appConfig.enableDebugging

                    // Each zone's player state is wrapped in a composable lambda under the same
                    // key, so MultiZoneLayout can place each zone's content by id.
                    val zoneContentMap = zonePlayerStates.mapValues { (zoneId, playerState) ->
                        @Composable {
                            ZoneContainer(
                                zonePlayer = playerState,
                                modifier = Modifier.fillMaxSize(),
                                screenPosition = multiscreenPosition,
                                enableDebugging = model.appConfig.enableDebugging
                            )
                        }
                    }

                    // The overlay is declared after MultiZoneLayout in the same Box, so it is
                    // drawn above the zones.
                    Box(modifier = Modifier.fillMaxSize()) {
                        MultiZoneLayout(
                            currentLayout,
                            zonePlayerStates,
                            zoneContentMap,
                            activeZoneIds,
                            Modifier.fillMaxSize()
                        )

                        // The overlay uses the same screen position as the zones, is muted when
                        // settings disable audio, and shows controls only when debugging is
                        // enabled.
                        MultiscreenOverlay(
                            overlayZones = overlayState,
                            zonePlayers = zonePlayerStates,
                            modifier = Modifier.fillMaxSize(),
                            index = multiscreenPosition,
                            muted = disableAudio,
                            showControls = enableDebugging,
                        )
                    }
                }
            }
            is ViewState.Idle -> {
                // whole screen black, no UI
                Box(modifier = Modifier.fillMaxSize().background(Color.Black))
            }
        }
    }
}
