/*
 * Retrofit service with suspending GET calls for a screen's display and schedule, returning raw
 * Responses so callers can check status codes.
 */
package io.brararen.network.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface ScreenDisplayApi {
    @GET("screens/{screenId}/display")
    suspend fun getScreenDisplay(
        @Path("screenId") screenId: String
    ): Response<ScreenDisplayResponse>

    /**
     * If-None-Match carries a previously received ETag, which allows a 304 Not Modified reply, and
     * Retrofit omits the header when the value is null.
     */
    @GET("screens/{screenId}/schedule")
    suspend fun getScreenSchedule(
        @Path("screenId") screenId: String,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<ScheduleGraphResponse>
}
