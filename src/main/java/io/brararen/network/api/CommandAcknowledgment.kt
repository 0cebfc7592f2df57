/*
 * Six nullable Boolean flags, one per command name, all null by default, so a caller sets only the
 * ones it reports.
 */
package io.brararen.network.api

data class CommandAcknowledgment(
    val capture_screenshot: Boolean? = null,
    val capture_error_logs: Boolean? = null,
    val wake_screen: Boolean? = null,
    val restart_app: Boolean? = null,
    val clear_cache: Boolean? = null,
    val clear_data: Boolean? = null
)
