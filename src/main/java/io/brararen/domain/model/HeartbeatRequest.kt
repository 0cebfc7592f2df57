package io.brararen.domain.model

/**
 * Heartbeat request sent to server.
 *
 * @property appState Current app state
 * @property displayState Current display state
 * @property heartbeatInterval Heartbeat interval
 * @property deviceMetrics Device metrics
 * @property currentContentId ID of currently displayed content, null if none
 * @property error Error message, null otherwise
 */
data class HeartbeatRequest(
    val appState: AppState,
    val displayState: DisplayState,
    val heartbeatInterval: Int,
    val deviceMetrics: DeviceMetrics,
    val currentContentId: String? = null,
    val error: String? = null
)
