/*
 * Lists the three delivery modes; fromString matches case-insensitively and falls back to
 * OFFLINE_FULL for null, "offline_full" or any unknown text such as "LIVE".
 */
package io.brararen.domain.model

/**
 * Delivery Mode for device data fetching
 */
enum class DeliveryMode {
    OFFLINE_FULL,
    OFFLINE_PARTIAL,
    LIVE_ONLY;

    companion object {
        fun fromString(value: String?): DeliveryMode {
            return when (value?.lowercase()) {
                "offline_partial" -> OFFLINE_PARTIAL
                "live_only" -> LIVE_ONLY
                else -> OFFLINE_FULL // Default
            }
        }
    }
}
