/*
 * Gson model for one scheduled slot, with start and end times in Unix epoch milliseconds plus a
 * loop number.
 */
package io.brararen.network.api

import com.google.gson.annotations.SerializedName

/**
 * Each field also accepts its camelCase key when deserialized.
 */
data class ScheduledTimeSlotData(
    @SerializedName(value = "scheduled_start_unix_ms", alternate = ["scheduledStartUnixMs"]) val scheduled_start_unix_ms: Long,
    @SerializedName(value = "scheduled_end_unix_ms", alternate = ["scheduledEndUnixMs"]) val scheduled_end_unix_ms: Long,
    @SerializedName(value = "loop_number", alternate = ["loopNumber"]) val loop_number: Int = 0
)
