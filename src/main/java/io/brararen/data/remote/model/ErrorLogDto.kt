package io.brararen.data.remote.model

/**
 * One captured error, as sent to the CMS
 */
data class ErrorLogDto(
    val screenId: String,
    val errorType: String,
    val message: String,
    val stackTrace: String?,
    val appVersion: String,
    val osVersion: String,
    val deviceInfo: String,
    val errorTimestamp: Long
)
