package io.brararen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Error Log Entity
 * Stores errors locally before sending to server
 */
@Entity(tableName = "error_logs")
data class ErrorLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val screenId: String,
    val errorType: String,
    val message: String,
    val stackTrace: String?,
    val appVersion: String,
    val osVersion: String,
    val deviceInfo: String,

    val errorTimestamp: Long,
    val sentToServer: Boolean = false, // Has been sent to backend?
    val sendAttempts: Int = 0,

    val createdAt: Long = System.currentTimeMillis()
)
