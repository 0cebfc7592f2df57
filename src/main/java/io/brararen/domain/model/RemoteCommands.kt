/*
 * Value holder for remote command flags and settings; every field defaults to false or null, so an
 * instance built with no arguments requests nothing.
 */
package io.brararen.domain.model

/**
 * The nullable fields tell an unset value (null) apart from an explicit one, including an explicit
 * false for setScreenControlEnabled.
 */
data class RemoteCommands(
    val captureScreenshot: Boolean = false,
    val screenshotIntervalSeconds: Int? = null,
    val screenshotEnabledUntil: String? = null,
    val captureErrorLogs: Boolean = false,
    val wakeScreen: Boolean = false,
    val restartApp: Boolean = false,
    val clearCache: Boolean = false,
    val clearData: Boolean = false,
    val setBrightness: Int? = null,
    val setScreenControlEnabled: Boolean? = null,
)
