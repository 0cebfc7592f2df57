package app.ui.lifecycle

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.ui.viewmodel.LayoutPlayerViewModel
import io.brararen.ui.viewmodel.forceCompleteRefresh
import io.brararen.ui.viewmodel.pauseAllAndDisconnect
import kotlinx.coroutines.launch

/**
 * Follows the player screen's lifecycle: when the screen stops (screen off) playback is paused and
 * the connections dropped; when it starts again the players are rebuilt from the active layout, the
 * multiscreen streams set up anew and the content poll started again.
 */
class PlayerLifecycleObserver(
    private val model: LayoutPlayerViewModel,
    // The first ON_START comes when the observer is added; only a start after a stop rebuilds. The screen
    // keeps the flag while "main" covers it, so the observer of its return rebuilds.
    private val stopped: MutableState<Boolean>,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                AppLogger.w("LIFECYCLE: screen stopped")
                stopped.value = true
                model.viewModelScope.launch { model.pauseAllAndDisconnect() }
            }
            Lifecycle.Event.ON_START -> if (stopped.value) {
                AppLogger.w("LIFECYCLE: screen started again")
                stopped.value = false
                model.viewModelScope.launch {
                    model.forceCompleteRefresh()
                    model.reinitializeMultiscreen()
                    // The stop ended the content poll; it starts again once the rebuild has read the active
                    // layout (its first poll, at once, rewrites that layout).
                    model.periodicSyncService.startPeriodicSync()
                }
            }
            else -> Unit
        }
    }
}
