package app.ui.lifecycle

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
 * the connections dropped; when it starts again the players are rebuilt from the active layout and
 * the multiscreen streams set up anew.
 */
class PlayerLifecycleObserver(private val model: LayoutPlayerViewModel) : LifecycleEventObserver {
    // The first ON_START comes when the observer is added; only a start after a stop rebuilds.
    private var stopped = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                AppLogger.w("LIFECYCLE: screen stopped")
                stopped = true
                model.viewModelScope.launch { model.pauseAllAndDisconnect() }
            }
            Lifecycle.Event.ON_START -> if (stopped) {
                AppLogger.w("LIFECYCLE: screen started again")
                stopped = false
                model.viewModelScope.launch {
                    model.forceCompleteRefresh()
                    model.reinitializeMultiscreen()
                }
            }
            else -> Unit
        }
    }
}
