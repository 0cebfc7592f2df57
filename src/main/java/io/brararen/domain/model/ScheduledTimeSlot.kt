/*
 * One scheduled slot, given as a start and end in Unix milliseconds and paired with a loop number.
 */
package io.brararen.domain.model

data class ScheduledTimeSlot(
    val scheduledStartUnixMs: Long,
    val scheduledEndUnixMs: Long,
    val loopNumber: Int
)
