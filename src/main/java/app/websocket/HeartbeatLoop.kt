package app.websocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sends a heartbeat message every 30 seconds. The loop runs as long as the
 * provided CoroutineScope is active and the WebSocket is connected.
 */
class HeartbeatLoop(
    private val service: WebSocketService,
    private val scope: CoroutineScope,
) {
    /**
     * Execute the heartbeat loop. Cancel [scope] to stop.
     */
    suspend fun run() {
        // The first heartbeat is sent 30 seconds after start, not immediately. The connection
        // state is checked once per cycle, before each wait.
        while (scope.isActive && service.connectionState.value == ConnectionState.CONNECTED) {
            delay(30_000L)
            val key = service.deviceKey
            // With no device key this cycle sends nothing, and the loop keeps waiting.
            if (key != null) {
                service.sendDirectMessage(HeartbeatMessage(deviceId = key))
            }
        }
    }
}
