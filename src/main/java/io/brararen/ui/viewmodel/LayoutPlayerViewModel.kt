/*
 * Backs the layout player screen by re-exposing the zone player manager's layout, player,
 * active-zone and playback flows, along with the settings, multiscreen and overlay flows. It also
 * owns _uiState, which helpers such as CompletePlayerResetCoroutine write. At construction it
 * launches StartupCoroutine, the refresh-event listener when AUTO_SYNC_ENABLED is set, and
 * startDowntimeMonitor, all in viewModelScope. isDowntimeActive picks the schedule rule that
 * applies now and reports whether that rule is a downtime rule.
 */
package io.brararen.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import collectors.listenForRefreshEvents
import io.brararen.BuildConfig
import dagger.hilt.android.lifecycle.HiltViewModel
import io.brararen.domain.model.AppConfig
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.LayoutRepository
import app.server.time.MultiscreenConnectionChecker
import app.server.time.MultiscreenCoordinator
import app.server.time.OverlayManager
import app.playback.MultiZonePlaybackState
import app.playback.PeriodicSyncService
import app.playback.ScreenDisplaySyncService
import app.playback.ZonePlayerHandle
import layout.repository.PlayerSettingsRepository
import app.schedule.NtpSyncManager
import app.schedule.ScheduleRuleMatcher
import app.util.AppLogger

@HiltViewModel
class LayoutPlayerViewModel @Inject constructor(
    internal val layoutRepository: LayoutRepository,
    internal val zonePlayerManager: ZonePlayerHandle,
    internal val syncService: ScreenDisplaySyncService,
    internal val multiscreenManager: MultiscreenCoordinator,
    overlayManager: OverlayManager,
    private val multiscreenContentHandler: MultiscreenConnectionChecker,
    internal val periodicSyncService: PeriodicSyncService,
    playerSettingsRepository: PlayerSettingsRepository,
    private val scheduleEvaluator: ScheduleRuleMatcher,
    private val ntpSyncManager: NtpSyncManager,
    internal val appConfig: AppConfig
) : ViewModel() {
    
    // Start time when the ViewModel is created
    internal val startTimeMillis = System.currentTimeMillis()
    
    // Flag to prevent double initialization
    internal var initialized = false

    // UI State
    internal val _uiState = MutableStateFlow<ViewState>(ViewState.Loading)
    /**
     * Read-only view for the UI; only code in this module can write through _uiState.
     */
    val uiState: StateFlow<ViewState> = _uiState.asStateFlow()
    
    // Layout and playback state
    val layoutFlow = zonePlayerManager.currentLayout
    /**
     * This mirrors zonePlayerManager.zonePlayers. CompletePlayerResetCoroutine treats a
     * non-empty value as content already playing.
     */
    val zonePlayerStates = zonePlayerManager.zonePlayers
    val activeZoneIds = zonePlayerManager.activeZoneIdsState
    val playbackState = zonePlayerManager.playbackState
    
    private var pendingPlaybackState: StateFlow<MultiZonePlaybackState>? = null
    
    // Player settings for multiscreen support
    val playerSettings = playerSettingsRepository.settingsFlow
    
    // Multiscreen mode state - exposes pause/resume state for lifecycle management
    val multiscreenMode = multiscreenManager.isReady
    
    // Overlay state for downtime overlay
    val overlayState = overlayManager.activeOverlays
    
    /**
     * None of these launches is joined, so each coroutine runs without waiting for the others to
     * finish.
     */
    init {
        viewModelScope.launch {
            StartupCoroutine(this@LayoutPlayerViewModel).run()
        }
        
        // Listen for automatic refresh events
        if (BuildConfig.AUTO_SYNC_ENABLED) {
            AppLogger.d("AUTO_SYNC_ENABLED: Listening for automatic refresh events")
            viewModelScope.launch {
                listenForRefreshEvents(this@LayoutPlayerViewModel)
            }
        } else {
            AppLogger.d("AUTO_SYNC_DISABLED: Not listening for automatic refresh events")
        }
        
        // Downtime monitoring
        viewModelScope.launch {
            // Here this is the launched coroutine's own CoroutineScope, a child of viewModelScope.
            startDowntimeMonitor(this)
        }
    }
    
    // The running background reset started by a refresh event
    internal var syncJob: Job? = null
    
    /**
     * Returns at once; the work runs in viewModelScope, and a failure is only logged, never
     * rethrown to the caller.
     */
    fun reinitializeMultiscreen() {
        AppLogger.w("LIFECYCLE: reinitializeMultiscreen() called")
        
        viewModelScope.launch {
            try {
                // Refresh zone player streams
                zonePlayerManager.reinitializeMultiscreen()
            } catch (e: Exception) {
                AppLogger.e(e, "LIFECYCLE: Failed to reinitialize multiscreen")
            }
        }
    }
    
    /**
     * Only defers to the base class; coroutines started in viewModelScope are cancelled by the
     * library when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
    }
    
    /**
     * Check if downtime period is currently active.
     */
    internal fun isDowntimeActive(): Boolean {
        // With no schedule graph yet, downtime is treated as inactive.
        val schedules = syncService.scheduleGraphFlow.value ?: return false
        // Prefers the NTP-corrected time once an offset is known, so rule matching does not depend
        // on a drifting device clock.
        val now = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()
        val activeRules = schedules.screenSchedules.filter { it.isActive }
        // The rule is picked from the active rules that match now. For example, a matching
        // exception at priority 1 beats a regular rule at priority 5. Without exceptions, the
        // highest-priority non-fallback rule wins.
        val rule = if (activeRules.isEmpty()) {
            null
        } else {
            val matchingRules = activeRules.filter { rule ->
                ScheduleRuleMatcher.matchesRule(
                    rule.startTime,
                    rule.endTime,
                    rule.daysOfWeek,
                    rule.recurrenceType,
                    rule.recurrenceSettings,
                    rule.timezone,
                    rule.startDate,
                    rule.endDate,
                    now
                )
            }
            if (matchingRules.isEmpty()) {
                null
            } else {
                // Exceptions win over regular rules; fallbacks only apply when nothing else matches
                val exceptionRules = matchingRules.filter { it.isException }
                if (exceptionRules.isNotEmpty()) {
                    // The non-null assertion holds because the list was just checked to be
                    // non-empty; on equal priorities maxByOrNull keeps the first rule in list
                    // order.
                    exceptionRules.maxByOrNull { it.priority }!!
                } else {
                    val regularRules = matchingRules.filter { !it.isFallback }
                    if (regularRules.isNotEmpty()) {
                        regularRules.maxByOrNull { it.priority }!!
                    } else {
                        // Reached only when every matching rule is a fallback; the first one in
                        // list order is taken and its priority is ignored.
                        matchingRules.firstOrNull { it.isFallback }
                    }
                }
            }
        }
        // A null rule gives false, as does any rule whose type is not exactly the literal
        // "downtime".
        return rule?.type == "downtime"
    }
}
