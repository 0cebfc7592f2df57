package io.brararen.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.di.BooleanConstants
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.LayoutRepository
import app.ui.mainscreen.CheckNavigateCoroutine
import app.ui.mainscreen.InitialSyncCoroutine
import app.ui.mainscreen.LoadLayoutsCoroutine
import app.playback.ScreenDisplaySyncService
import app.playback.VideoCacheManager
import app.playback.ZonePlayerHandle

/**
 * ViewModel for MainScreen
 * Orchestrates layout loading and exposes UI state to the view
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val layoutRepository: LayoutRepository,
    private val syncService: ScreenDisplaySyncService,
    private val videoCacheManager: VideoCacheManager,
    private val zonePlayerManager: ZonePlayerHandle
) : ViewModel() {
    
    // Cache status for UI display
    private val _cacheState = MutableStateFlow<List<String>>(emptyList())
    /**
     * Read-only view for the UI; it starts as an empty list until a value is published.
     */
    val cacheState: StateFlow<List<String>> = _cacheState.asStateFlow()
    
    // Last sync error for UI display
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()
    
    // Sync in progress indicator
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    
    /**
     * The three launches run concurrently in viewModelScope and are all cancelled when the
     * ViewModel is cleared; none waits for another to finish.
     */
    init {
        viewModelScope.launch {
            LoadLayoutsCoroutine(this@MainViewModel).run()
        }
        
        // Only start syncing when auto-sync is enabled
        if (BooleanConstants.AUTO_SYNC_ENABLED) {
            viewModelScope.launch {
                CheckNavigateCoroutine(this@MainViewModel).run()
            }
            // Launched separately so the initial sync never queues behind the navigation check;
            // the two can finish in either order.
            viewModelScope.launch {
                InitialSyncCoroutine(this@MainViewModel).run()
            }
        }
    }
}
