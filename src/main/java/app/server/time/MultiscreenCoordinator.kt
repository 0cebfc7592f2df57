package app.server.time

import app.network.ApiClientProvider
import app.websocket.WebSocketService
import io.brararen.network.api.MultiscreenApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class MultiscreenCoordinator @Inject constructor(
    private val clockSyncService: MultiscreenDataSource,
    private val scheduleCoordinator: ScheduleCoordinator,
    scheduleFollower: ScheduleFollower,
    private val multiscreenApi: MultiscreenApi,
    private val webSocketService: ApiClientProvider<WebSocketService>
) {

        /**
         * SupervisorJob keeps one failed child coroutine from cancelling the others launched on
         * this scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // State management
    private val _sessionState = MutableStateFlow<Any?>(null)
    /**
     * Read-only view; only this class writes the backing flow, which starts as null.
     */
    val sessionState: StateFlow<Any?> = _sessionState.asStateFlow()

    /**
     * Starts false; readyState exposes it without write access.
     */
    private val _readyState = MutableStateFlow(false)
    val readyState: StateFlow<Boolean> = _readyState.asStateFlow()

}
