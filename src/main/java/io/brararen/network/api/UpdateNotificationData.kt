package io.brararen.network.api

/**
 * 升级通知数据
 */
data class UpdateNotificationData(
    val upgrade_request_id: Int,
    val version: String,
    val download_url: String,
    val release_notes: String? = null,
)
