/*
 * Holds a status and a message, both required non-null strings with no defaults.
 */
package io.brararen.network.api

data class CommandAcknowledgmentResponse(
    val status: String,
    val message: String
)
