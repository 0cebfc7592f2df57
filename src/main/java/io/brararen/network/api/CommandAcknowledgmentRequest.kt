/*
 * Bundles three required status strings with the CommandAcknowledgment flags, and no field has a
 * default.
 */
package io.brararen.network.api

data class CommandAcknowledgmentRequest(
    val status: String,
    val app_state: String,
    val display_state: String,
    val command_acknowledgment: CommandAcknowledgment
)
