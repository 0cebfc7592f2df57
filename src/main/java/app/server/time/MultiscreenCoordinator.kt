/*
 * Holds shared multiscreen state in two state flows: the current MultiscreenInfo, which is null
 * until something assigns it, and an initialization flag. Each mutable flow is public and paired
 * with a read-only StateFlow view, so other code can write through multiscreenInfo or
 * isInitialized while observers collect the views.
 */
package app.server.time

import app.websocket.WebSocketService
import dagger.Lazy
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
    val clockSync: MultiscreenDataSource,
    private val scheduleCoordinator: ScheduleCoordinator,
    scheduleFollower: ServerTimeSync,
    private val multiscreenApi: MultiscreenApi,
    val webSocketService: Lazy<WebSocketService>
) {

        /**
         * SupervisorJob keeps one failed child coroutine from cancelling the others launched in
         * this scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // State management
    val multiscreenInfo = MutableStateFlow<MultiscreenInfo?>(null)
    /**
     * Read-only view of multiscreenInfo, which starts as null.
     */
    val multiscreenInfoFlow: StateFlow<MultiscreenInfo?> = multiscreenInfo.asStateFlow()

    /**
     * Starts false; isReady exposes it without write access.
     */
    val isInitialized = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = isInitialized.asStateFlow()

}
