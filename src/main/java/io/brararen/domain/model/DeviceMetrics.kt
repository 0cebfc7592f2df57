package io.brararen.domain.model

/**
 * Device metrics sent in heartbeat.
 *
 * @property batteryLevel Battery level, null if unknown
 * @property memoryUsage Memory usage, null if unknown
 * @property cpuUsage CPU usage, null if unknown
 * @property networkStrength Network signal strength indicator
 */
data class DeviceMetrics(
    val batteryLevel: Int? = null,
    val memoryUsage: Int? = null,
    val cpuUsage: Int? = null,
    val networkStrength: Int? = null
)
