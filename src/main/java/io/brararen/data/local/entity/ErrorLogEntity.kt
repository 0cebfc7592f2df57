/*
 * Defines the Room table "error_logs", with one row per recorded error. The indexes support
 * filtering by send state and listing a screen's errors by createdAt.
 */
package io.brararen.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Error Log Entity
 * Stores errors locally before sending to server
 */
@Entity(
    tableName = "error_logs",
    indices = [Index(value = ["sentToServer"]), Index(value = ["createdAt"]), Index(value = ["screenId", "createdAt"])]
)
/**
 * An id of 0 makes Room assign a new key on insert; the SQL defaults mark rows inserted without
 * these columns as unsent, with zero attempts.
 */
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
    @ColumnInfo(defaultValue = "0")
    val sentToServer: Boolean = false, // Has been sent to backend?
    @ColumnInfo(defaultValue = "0")
    val sendAttempts: Int = 0,

    val createdAt: Long = System.currentTimeMillis()
)
