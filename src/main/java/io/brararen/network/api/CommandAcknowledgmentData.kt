/*
 * Carries the same six nullable flags as CommandAcknowledgment but as a separate type, each
 * defaulting to null.
 */
package io.brararen.network.api

data class CommandAcknowledgmentData(
    val capture_screenshot: Boolean? = null,
    val capture_error_logs: Boolean? = null,
    val wake_screen: Boolean? = null,
    val restart_app: Boolean? = null,
    val clear_cache: Boolean? = null,
    val clear_data: Boolean? = null
)
