/*
 * Receives each connection state from the client's flow and logs only on CONNECTED; every other
 * state is ignored.
 */
package app.websocket

import app.util.AppLogger
import kotlinx.coroutines.flow.FlowCollector

class WebSocketStateCollector(
    private val manager: WebSocketMultiscreenManager
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value == ConnectionState.CONNECTED) {
            AppLogger.d("Started listening for WebSocket overlay commands")
        }
    }
}
