/*
 * Wraps a single ScheduleGraphData under a required data property.
 */
package io.brararen.network.api

data class ScheduleGraphResponse(
    val data: ScheduleGraphData,
)
