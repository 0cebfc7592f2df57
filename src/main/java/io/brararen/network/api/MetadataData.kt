package io.brararen.network.api

/**
 * Generation, expiry and server time metadata
 */
data class MetadataData(
    val generatedAt: String,
    val expiresAt: String,
    val serverTimeUnixMs: Long? = null
)
