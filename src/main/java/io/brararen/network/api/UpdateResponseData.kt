/*
 * Immutable value pairing an upgrade request id with its version and response type.
 */
package io.brararen.network.api

data class UpdateResponseData(
    val upgrade_request_id: Int,
    val version: String,
    val response_type: String,
)
