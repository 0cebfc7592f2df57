/*
 * Holds optional generation and expiry strings, both null when not given.
 */
package io.brararen.network.api

data class ScheduleMetadataData(
    val generatedAt: String? = null,
    val expiresAt: String? = null,
)
