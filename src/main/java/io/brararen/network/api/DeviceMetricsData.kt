/*
 * Holds one snapshot of device state as an immutable value: load, identity, display, OS and app
 * versions, memory and storage sizes, and video decoding limits.
 */
package io.brararen.network.api

/**
 * Every property is nullable and defaults to null, so any subset may be filled in; byte sizes are
 * Long, other numbers Int.
 */
data class DeviceMetricsData(
    val battery_level: Int? = null,
    val memory_usage: Int? = null,
    val cpu_usage: Int? = null,
    val network_strength: Int? = null,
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
    
    // Hardware capabilities
    val max_video_width: Int? = null,
    val max_video_height: Int? = null,
    val supported_codecs: List<String>? = null,
    val max_concurrent_decoders: Int? = null,
)
