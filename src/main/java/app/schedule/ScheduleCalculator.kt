package app.schedule

import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Computes the current playback position based on a time-anchored schedule.
 *
 * The schedule anchor timestamp is a UTC epoch-ms value. Given the anchor and
 * the playlist items (with durations), this calculator determines:
 *
 * - Which item should be playing right now
 * - How far into that item we are (in ms)
 *
 * @see AppLogger for logging.
 */
@Singleton
class ScheduleCalculator @Inject constructor(
    private val ntpSync: NtpSyncManager,
) {

    /**
     * Compute the current schedule position for the given anchor timestamp
     * and playlist items.
     *
     * Algorithm:
     * 1. Sum all item durations to get the total cycle length
     * 2. Compute how far we are into the current cycle:
     *    `elapsedSinceAnchor % totalDuration` (handles negative via mod)
     * 3. Walk the items until we find where that position falls
     * 4. Return item index + offset + total cycle duration
     *
     * @param anchorTimestampMs UTC epoch-ms of the agreed schedule start time
     * @param items The playlist items with durations
     * @return The computed position, or null if items are empty, the total
     *         duration is 0 or the schedule has not started yet
     */
    fun computePosition(
        anchorTimestampMs: Long,
        items: List<ZoneContentItem>,
    ): SchedulePosition? {
        if (items.isEmpty()) {
            AppLogger.w("SYNC-SCHEDULE: Empty playlist, cannot compute schedule position")
            return null
        }

        // Calculate total cycle duration in ms
        val totalDurationMs = items.sumOf { item ->
            (item.duration ?: 0) * 1000L
        }

        // Durations are in seconds and null counts as 0, so a playlist whose durations are all
        // null or zero returns null here. This also keeps the modulo below from dividing by zero.
        if (totalDurationMs <= 0) {
            AppLogger.w("SYNC-SCHEDULE: Playlist total duration is 0, cannot compute schedule position")
            return null
        }

        // If the anchor is in the future, we're still waiting for the schedule.
        val nowMs = ntpSync.getNowMs()
        val elapsedSinceAnchor = nowMs - anchorTimestampMs

        // A future anchor yields null rather than a wrapped position, so nothing plays before the
        // agreed start.
        if (elapsedSinceAnchor < 0) {
            AppLogger.i("SYNC-SCHEDULE: Schedule starts in ${-elapsedSinceAnchor}ms (anchor=$anchorTimestampMs, now=$nowMs)")
            return null // Schedule hasn't started yet
        }

        // How far into the current loop iteration?
        // Clamp to [0, totalDurationMs) for positive, or handle mod correctly
        val positionInLoop = ((elapsedSinceAnchor % totalDurationMs) + totalDurationMs) % totalDurationMs

        // Walk items to find which item + offset
        var cumulativeMs = 0L
        // Example: items of 10 s, 20 s and 30 s give a 60000 ms cycle. At 130000 ms after the
        // anchor, positionInLoop is 10000, which is item 1 at offset 0.
        for ((index, item) in items.withIndex()) {
            val itemDurationMs = (item.duration ?: 0) * 1000L
            // Ranges are half-open, so a boundary instant belongs to the next item. A
            // zero-duration item has an empty range and is never selected.
            if (positionInLoop >= cumulativeMs && positionInLoop < cumulativeMs + itemDurationMs) {
                val offsetMs = positionInLoop - cumulativeMs
                AppLogger.i(
                    "SYNC-SCHEDULE: Position → item $index ('${item.title}'), " +
                        "offset=${offsetMs}ms, totalCycle=${totalDurationMs}ms, positionInLoop=${positionInLoop}ms"
                )
                return SchedulePosition(
                    itemIndex = index,
                    offsetMs = offsetMs,
                    totalCycleDurationMs = totalDurationMs,
                )
            }
            cumulativeMs += itemDurationMs
        }

        // Edge case: should never get here if math is correct, but safety net
        AppLogger.d("SYNC-SCHEDULE: positionInLoop=$positionInLoop fell through walk, defaulting to item 0 offset 0")
        // Falls back to the start of the cycle so callers still get a usable position.
        return SchedulePosition( 0, 0L, totalDurationMs)
    }
}
