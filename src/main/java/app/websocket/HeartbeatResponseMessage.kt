package app.websocket

/**
 * Reply to a client heartbeat; the listener only parses it.
 */
class HeartbeatResponseMessage : WebSocketMessage()
