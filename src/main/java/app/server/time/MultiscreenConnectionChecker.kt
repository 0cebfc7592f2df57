/*
 * Answers multiscreen status queries by delegating to the injected WebSocketMultiscreenManager and
 * forwards a content callback to it; nothing is cached here, so each call reflects the manager's
 * current state.
 */
package app.server.time

import app.websocket.WebSocketMultiscreenManager
import io.brararen.network.api.MultiscreenApi
import javax.inject.Inject
import javax.inject.Singleton
import layout.repository.ApiSettingsRepository

@Singleton
class MultiscreenConnectionChecker @Inject constructor(
    private val webSocketManager: WebSocketMultiscreenManager,
    private val multiscreenApi: MultiscreenApi,
    apiSettingsRepository: ApiSettingsRepository
) {

        fun isConnected(): Boolean {
        return webSocketManager.isMultiscreenActive()
    }

    fun isSocketFlagSet(): Boolean {
        return webSocketManager.isPrimaryDisplay
    }

    /**
     * The callback runs each time a multiscreen play command has been handled.
     */
    fun setOnMultiscreenContentCallback(callback: () -> Unit) {
        // Plain assignment, so a later call replaces any callback registered earlier.
        webSocketManager.onMultiscreenContent = callback
    }

}
