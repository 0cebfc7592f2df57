package io.brararen.network.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 屏幕状态API
 */
interface ScreenStatusApi {

    /**
     * 获取屏幕集合状态显示。
     * 支持通过 query 参数上报心跳和设备指标，一次请求完成状态上报和集合获取。
     */
    @GET("screens/{screenId}/display")
    suspend fun getDisplayWithStatus(
        @Path("screenId") screenId: Int,
        @Query("app_state") appState: String? = null,
        @Query("display_state") displayState: String? = null,
        @Query("heartbeat_interval") heartbeatInterval: Int? = null,
        @Query("battery_level") batteryLevel: Int? = null,
        @Query("memory_usage") memoryUsage: Int? = null,
        @Query("cpu_usage") cpuUsage: Int? = null,
        @Query("network_strength") networkStrength: Int? = null,
    ): Response<ScreenDisplayResponse>

    /**
     * 发送心跳
     */
    @POST("screens/{screenId}/heartbeat")
    suspend fun sendHeartbeat(
        @Path("screenId") screenId: Int,
        @Body request: HeartbeatRequestData,
    ): Response<HeartbeatResponseData>

    /**
     * 命令确认
     */
    @POST("screens/{screenId}/command-acknowledgment")
    suspend fun sendCommandAcknowledgment(
        @Path("screenId") screenId: Int,
        @Body request: CommandAcknowledgmentRequest,
    ): Response<CommandAcknowledgmentResponse>

}
