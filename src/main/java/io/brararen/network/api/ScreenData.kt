/*
 * Gson model of screen settings, in which three flags map from snake_case JSON keys that differ
 * from the property names.
 */
package io.brararen.network.api

import com.google.gson.annotations.SerializedName

/**
 * All properties have defaults, so a no-argument constructor exists and Gson keeps those defaults
 * for absent keys.
 */
data class ScreenData(
    val id: Int = 0,
    val name: String = "",
    val refreshInterval: Int = 0,
    val rotation: Int? = null,
    val resolutionWidth: Int? = null,
    val resolutionHeight: Int? = null,
    val version: String? = null,
    @SerializedName("debug_enabled")
    val enableDebugging: Boolean = false,
    @SerializedName("record_error_logs")
    val captureErrorLogs: Boolean = false,
    @SerializedName("enable_proof_of_play")
    val proofOfPlayEnabled: Boolean = true // Enabled by default
)
