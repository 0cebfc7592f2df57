package app.server.time

/**
 * MultiscreenInfo - Contextual information about the current session's display configuration.
 */
data class MultiscreenInfo(
val displayId: Int,
val isPrimaryScreen: Boolean,
val position: Int?,
val screenCount: Int?,
val primaryScreenId: Int?,
val scheduleId: String?
)
