/*
 * Holds one screen's id, name, status and connection status; publishing, version and last-seen
 * fields default to null, and the three flags default to false.
 */
package io.brararen.network.api

data class ScreenInfo(
    val id: Int,
    val name: String,
    val status: String,
    val connection_status: String,
    val published_config_hash: String? = null,
    val has_unpublished_changes: Boolean = false,
    val version: Int? = null,
    val last_seen_at: String? = null,
    val debug_enabled: Boolean = false,
    val record_error_logs: Boolean = false
)
