/*
 * Carries remote command flags and optional settings as one immutable value; non-null flags
 * default to false and nullable settings to null when omitted.
 */
package io.brararen.network.api

data class RemoteCommands(
    val capture_screenshot: Boolean = false,
    val screenshot_interval_seconds: Int? = null,
    val screenshot_enabled_until: String? = null,
    val capture_error_logs: Boolean = false,
    val wake_screen: Boolean = false,
    val restart_app: Boolean = false,
    val clear_cache: Boolean = false,
    val clear_data: Boolean = false,
    val set_brightness: Int? = null,
    val set_screen_control_enabled: Boolean? = null,
)
