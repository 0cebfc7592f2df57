/*
 * Describes the JSON body a device sends to register itself: identity, display geometry, platform
 * and app versions, memory and disk sizes in bytes, and optional media capabilities. Each property
 * is tied to a snake_case JSON key through Gson's SerializedName, so renaming a Kotlin property
 * leaves the wire format unchanged.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Only the display and media fields are nullable and default to null, so a caller can build a
 * request by giving just identity, versions and storage figures.
 */
data class RegisterDeviceRequest(
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_manufacturer") val deviceManufacturer: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("resolution_width") val resolutionWidth: Int? = null,
    @SerializedName("resolution_height") val resolutionHeight: Int? = null,
    @SerializedName("rotation") val rotation: Int? = null,
    @SerializedName("platform") val platform: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("sdk_version") val sdkVersion: Int,
    @SerializedName("total_ram_bytes") val totalRamBytes: Long,
    @SerializedName("available_ram_bytes") val availableRamBytes: Long,
    @SerializedName("total_disk_bytes") val totalDiskBytes: Long,
    @SerializedName("available_disk_bytes") val availableDiskBytes: Long,
    // Media capability fields, sent along with the registration
    @SerializedName("max_video_width") val maxVideoWidth: Int? = null,
    @SerializedName("max_video_height") val maxVideoHeight: Int? = null,
    @SerializedName("supported_codecs") val supportedCodecs: List<String>? = null,
    @SerializedName("max_concurrent_decoders") val maxConcurrentDecoders: Int? = null,
)
