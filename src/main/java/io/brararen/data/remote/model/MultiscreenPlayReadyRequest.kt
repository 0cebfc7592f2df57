package io.brararen.data.remote.model

/**
 * Request payload when the primary screen of a sync group is ready to play content at playAt
 */
data class MultiscreenPlayReadyRequest(
    val contentId: String,
    val serverTime: Long,
    val playAt: Long,
    val batchId: String
)
