/*
 * Hosts the Compose UI and connects the injected screen-status, brightness, charging, screenshot
 * and proof-of-play components to the activity lifecycle. onCreate hands the window to the
 * screenshot and brightness components, starts heartbeat tracking, applies brightness now and on
 * each charging-state emission, then installs the Compose content. Lifecycle callbacks report
 * state to ScreenStatusManager in platform order: onStart RUNNING/IDLE, onResume
 * RUNNING/DISPLAYING, onPause BACKGROUNDED/OFF, onStop STOPPED. onDestroy cancels the heartbeat
 * work and the manager's scopes, and full-screen flags are reapplied on resume and on regaining
 * focus.
 */
package io.brararen

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import androidx.work.WorkManager
import app.di.BaseActivity
import app.di.LockScreenHelper
import app.di.ScreenOnHelper
import app.playback.BrightnessController
import app.playback.ChargingStateMonitor
import app.playback.ProofOfPlayTracker
import app.playback.ScreenStatusManager
import app.playback.ScreenshotCaptureService
import dagger.hilt.android.AndroidEntryPoint
import io.brararen.domain.model.ApiSettings
import io.brararen.domain.model.AppState
import io.brararen.domain.model.DisplayState
import io.brararen.service.ScreenControlService
import javax.inject.Inject
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import app.util.AppLogger
import theme.AppTheme

@AndroidEntryPoint
class MainActivity : BaseActivity() {
    @Inject
    lateinit var screenStatusManager: ScreenStatusManager

    @Inject
    lateinit var apiSettingsRepository: ApiSettingsRepository

    @Inject
    lateinit var screenshotCaptureService: ScreenshotCaptureService

    @Inject
    lateinit var proofOfPlayTracker: ProofOfPlayTracker

    @Inject
    lateinit var chargingStateMonitor: ChargingStateMonitor

    @Inject
    lateinit var brightnessController: BrightnessController

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize lock screen capabilities for API 27+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showWhenLocked(this)
            ScreenOnHelper.turnScreenOn(this)
        }

        // Inject activity window into ScreenshotCaptureService and BrightnessController.
        screenshotCaptureService.windowProvider = { window }
        // Each provider is a lambda that reads window when called, so the components get the
        // current window and keep a reference to this activity through the lambda.
        brightnessController.windowProvider = { window }

        // Start screen heartbeat tracking for device monitoring
        screenStatusManager.startHeartbeatTracking()

        // Apply applicable brightness setting
        applyApplicableBrightness()

        // Listen for charging state changes to automatically adjust brightness
        lifecycleScope.launch {
            // Collection lasts as long as lifecycleScope; isCharging is only logged, because
            // applyApplicableBrightness reads the flow's current value itself.
            chargingStateMonitor.chargingStateFlow.collect { isCharging ->
                applyApplicableBrightness()
                AppLogger.debug("Charging state changed: isCharging=$isCharging, brightness applied")
            }
        }

        setupFullscreen()
        // SystemBarStyle.auto takes light and dark scrim colors; both transparent leave no tint
        // over content drawn behind the status bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))

        val content = @Composable {
            // ApiSettings() gives the first composition default values until the repository emits.
            val apiSettings by apiSettingsRepository.apiSettings.collectAsState(initial = ApiSettings())
            val screenRotation = apiSettings.screenRotation

            // Log rotation changes
            LaunchedEffect(screenRotation) {
                logRotation(screenRotation)
            }

            AppTheme {
                MainScreen()
            }
        }

        // The as? cast yields null for an empty content frame or a first child of another type, so
        // only an existing ComposeView is reused and no second one is added.
        val root = window.decorView.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)?.getChildAt(0) as? ComposeView
        if (root != null) {
            // Already set up, just update content
            root.apply {
                // A null parent lets the view build its own recomposer from its window instead of
                // joining an outer composition.
                setParentCompositionContext(null)
                setContent(content)
            }
        } else {
            val composeView = ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent(content)
            }
            window.decorView.apply {
                // Compose looks up lifecycle, ViewModel store and saved-state owners on the view
                // tree; each is set only when missing, so one already installed is kept.
                if (findViewTreeLifecycleOwner() == null) {
                    setViewTreeLifecycleOwner(this@MainActivity)
                }

                if (findViewTreeViewModelStoreOwner() == null) {
                    setViewTreeViewModelStoreOwner(this@MainActivity)
                }

                if (findViewTreeSavedStateRegistryOwner() == null) {
                    setViewTreeSavedStateRegistryOwner(this@MainActivity)
                }
            }
            setContentView(
                composeView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
    }

    /**
     * Stops, in order, the heartbeat job, the unique work named screen_heartbeat, the runner's job
     * and scope, then the manager's scope; coroutines later launched into a cancelled scope are
     * cancelled at once.
     */
    public override fun onDestroy() {
        super.onDestroy()
        // Stop heartbeat tracking, its background worker and the related scopes
        val manager = screenStatusManager
        AppLogger.debug("Stopping heartbeat tracking")
        manager.heartbeatJob?.cancel()
        manager.heartbeatJob = null
        WorkManager.getInstance(manager.context).cancelUniqueWork("screen_heartbeat")
        AppLogger.debug("Cancelled background heartbeat worker")
        val runner = manager.jobRunner
        runner.job?.cancel()
        runner.job = null
        runner.scope.cancel()
        manager.scope.cancel()
    }

    public override fun onPause() {
        super.onPause()
        // onStop later sets STOPPED but leaves the display state at OFF until onStart sets IDLE.
        screenStatusManager.updateAppState(AppState.BACKGROUNDED)
        screenStatusManager.updateDisplayState(DisplayState.OFF)

        // Clear all active proof-of-play sessions
        proofOfPlayTracker.activeSessions.clear()
        AppLogger.debug("Cleared all active proof-of-play sessions")
    }

    public override fun onResume() {
        super.onResume()
        screenStatusManager.updateAppState(AppState.RUNNING)
        // After a stop, onStart has just set IDLE, so the display state goes IDLE then DISPLAYING;
        // after a pause alone it goes from OFF to DISPLAYING.
        screenStatusManager.updateDisplayState(DisplayState.DISPLAYING)
        setupFullscreen()

        // Apply applicable brightness setting when app resumes
        applyApplicableBrightness()
    }

    public override fun onStart() {
        super.onStart()
        screenStatusManager.updateAppState(AppState.RUNNING)
        screenStatusManager.updateDisplayState(DisplayState.IDLE)

        // Start ScreenControlService (as a foreground service on API 26+)
        try {
            // Runs on every onStart, and an already running service receives another
            // onStartCommand. On API 26+ the service has to call startForeground soon after, and a
            // start from the background can throw, which the catch turns into a warning so onStart
            // completes.
            val intent = Intent(this, ScreenControlService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            AppLogger.debug("ScreenControlService started from MainActivity.onStart()")
        } catch (e: Exception) {
            AppLogger.warning(e, "Failed to start ScreenControlService from MainActivity")
        }
    }

    public override fun onStop() {
        super.onStop()
        screenStatusManager.updateAppState(AppState.STOPPED)
    }

    /**
     * Combines legacy systemUiVisibility flags with window flags; IMMERSIVE_STICKY lets a swipe
     * show the bars briefly before they hide again, and the LAYOUT_ flags lay content out as if
     * the bars were absent, so it does not jump when they appear.
     */
    fun setupFullscreen() {
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Fullscreen + Immersive mode (hide system bars)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        // Flags for full-screen layout
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    /**
     * Focus returns when an overlay such as the notification shade or a dialog closes, and those
     * can bring the system bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-apply fullscreen when focus returns
            setupFullscreen()
        }
    }

    /**
     * Applies the brightness setting based on current charging state.
     *
     * This method is called:
     * - On app startup (onCreate)
     * - When the app becomes visible (onResume)
     * - When the charging state changes (via ChargingStateMonitor flow)
     *
     * It delegates to BrightnessController.
     */
    fun applyApplicableBrightness() {
        // Launched in lifecycleScope, so calls after destruction are cancelled at once; the
        // charging state is read when the coroutine runs, so every caller applies the latest
        // value.
        lifecycleScope.launch {
            val isCharging = chargingStateMonitor.chargingStateFlow.value
            brightnessController.applyBrightness(isCharging)
        }
    }
}
