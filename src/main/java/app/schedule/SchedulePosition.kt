package app.schedule

/**
 * Where a time-anchored playlist stands: the item to play, how far into it, and the cycle length.
 */
data class SchedulePosition(
    val itemIndex: Int,
    val offsetMs: Long,
    val totalCycleDurationMs: Long,
)
