/*
 * Five states a WebSocket connection can report.
 */
package app.websocket

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR
}
