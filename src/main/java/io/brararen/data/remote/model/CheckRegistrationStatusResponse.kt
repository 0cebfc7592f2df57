package io.brararen.data.remote.model

/**
 * Pairing status of a registration code: "linked" with the screen's credentials, "expired", or
 * still waiting.
 */
data class CheckRegistrationStatusResponse(
    val status: String?,
    val screenToken: String?,
    val tenantApiUrl: String?,
    val screenId: String?,
    val screenName: String?
)
