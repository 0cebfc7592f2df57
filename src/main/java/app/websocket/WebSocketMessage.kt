package app.websocket

/**
 * Base of the WebSocket messages; [type] is the event name sendDirectMessage sends under.
 */
abstract class WebSocketMessage {
    open val type: String?
        get() = null
}
