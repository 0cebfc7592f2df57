/*
 * Describes one screen by id, name, status and connection state; publish hash, version and
 * last-seen time default to null, and the change, debug and error-log flags default to false.
 */
package io.brararen.domain.model

data class ScreenInfo(
    val id: Int,
    val name: String,
    val status: String,
    val connectionStatus: String,
    val publishedConfigHash: String? = null,
    val hasUnpublishedChanges: Boolean = false,
    val version: Int? = null,
    val lastSeenAt: String? = null,
    val debugEnabled: Boolean = false,
    val recordErrorLogs: Boolean = false
)
