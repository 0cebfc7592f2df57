/*
 * Holds one heartbeat report from the device: app and display state, the reporting interval and
 * device metrics, plus optional device details, codec limits, command acknowledgments, update
 * response, location, brightness and screen-control state. Only the four leading values must be
 * supplied; every other field defaults to null, so callers set just what they have.
 */
package io.brararen.network.api

/**
 * Being a data class, equality, hashCode, toString and copy cover all constructor properties, so
 * copy can add optional fields to an existing report without repeating the required ones.
 */
data class HeartbeatRequestData(
    // Required fields
    val app_state: String,
    val display_state: String,
    val heartbeat_interval: Int,
    val device_metrics: DeviceMetricsData,

    // Optional display state
    val current_content_id: String? = null,
    val error: String? = null,

    // Device information
    val device_id: String? = null,
    val device_name: String? = null,
    val device_manufacturer: String? = null,
    val device_model: String? = null,
    val resolution_width: Int? = null,
    val resolution_height: Int? = null,
    val rotation: Int? = null,
    val os_version: String? = null,
    val sdk_version: Int? = null,
    val platform: String? = null,
    val app_version: String? = null,
    val total_ram_bytes: Long? = null,
    val available_ram_bytes: Long? = null,
    val total_disk_bytes: Long? = null,
    val available_disk_bytes: Long? = null,

    // Codec capabilities
    val max_video_width: Int? = null,
    val max_video_height: Int? = null,
    val supported_codecs: List<String>? = null,
    val max_concurrent_decoders: Int? = null,

    // Acknowledgments and versions
    val command_acknowledgment: CommandAcknowledgmentData? = null,
    val applied_version: String? = null,
    val last_published_at: String? = null,

    // Update response
    val update_response: UpdateResponseData? = null,

    // GPS location data
    val latitude: Double? = null,
    val longitude: Double? = null,

    // Current brightness level
    val current_brightness: Int? = null,

    // Current screen control state
    val current_screen_control_enabled: Boolean? = null
)
