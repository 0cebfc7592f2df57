/*
 * Feeds each connection state into WebSocketStateCollector; run suspends while the flow is
 * collected.
 */
package app.websocket

class ObserveWebSocketCommandsCoroutine(
    private val manager: WebSocketMultiscreenManager
) {
    suspend fun run() {
        manager.webSocketClient.connectionState.collect(WebSocketStateCollector(manager))
    }
}
