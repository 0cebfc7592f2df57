package io.brararen.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.brararen.BuildConfig
import io.brararen.domain.model.Layout
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.LayoutRepository
import app.ui.mainscreen.checkNavigateCoroutine
import app.ui.mainscreen.initialSyncCoroutine
import app.ui.mainscreen.loadLayouts
import app.playback.ScreenDisplaySyncService
import app.playback.VideoCacheManager
import app.playback.ZonePlayerHandle

/**
 * ViewModel for MainScreen
 * Orchestrates layout loading and exposes UI state to the view
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    internal val layoutRepository: LayoutRepository,
    internal val syncService: ScreenDisplaySyncService,
    internal val videoCacheManager: VideoCacheManager,
    private val zonePlayerManager: ZonePlayerHandle
) : ViewModel() {
    
    // Cache status for UI display
    internal val mutableCacheState = MutableStateFlow<List<Layout>>(emptyList())
    /**
     * Read-only view for the UI; it starts as an empty list until a value is published.
     */
    val cacheState: StateFlow<List<Layout>> = mutableCacheState.asStateFlow()
    
    // Last sync error for UI display
    internal val mutableLastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = mutableLastError.asStateFlow()
    
    // Sync in progress indicator
    internal val mutableSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = mutableSyncing.asStateFlow()

    // The one media preload that collects the active layout; a later load replaces it
    internal var preloadJob: Job? = null
    
    /**
     * The three launches run concurrently in viewModelScope and are all cancelled when the
     * ViewModel is cleared; none waits for another to finish.
     */
    init {
        viewModelScope.launch {
            loadLayouts()
        }
        
        // Only start syncing when auto-sync is enabled
        if (BuildConfig.AUTO_SYNC_ENABLED) {
            viewModelScope.launch {
                checkNavigateCoroutine(this@MainViewModel)
            }
            // Launched separately so the initial sync never queues behind the navigation check;
            // the two can finish in either order.
            viewModelScope.launch {
                initialSyncCoroutine(this@MainViewModel)
            }
        }
    }
}
