/*
 * Exposes WebSocketService.connectWebSocket() as a suspend entry point run from a coroutine.
 */
package app.websocket

class WebSocketConnectCoroutine(
    private val service: WebSocketService,
) {
    suspend fun run() {
        service.connectWebSocket()
    }
}
