package app.websocket

import app.playback.OverlayDisplayState
import app.server.time.OverlayManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import layout.LayoutRepository

/**
 * Overlay state of a display in a video wall: the overlay now shown and the jobs that hide it.
 */
@Singleton
class WebSocketOverlayManager @Inject constructor(
    private val webSocketService: WebSocketService,
    val multiscreenManager: WebSocketMultiscreenManager,
    val overlayManager: OverlayManager,
    private val layoutRepository: LayoutRepository
) {
    val scope = CoroutineScope(Dispatchers.Main)

    var job: Job? = null
    var localOverlayJob: Job? = null

    val activeOverlay = MutableStateFlow<OverlayDisplayState?>(null)
}
