package io.brararen.domain.model

/**
 * Device information.
 *
 * @property deviceId Unique device identifier
 * @property deviceName Human-readable device name
 * @property manufacturer Device manufacturer
 * @property model Device model number
 * @property resolutionWidth Screen width in pixels
 * @property resolutionHeight Screen height in pixels
 * @property rotation Display rotation, null if unknown
 * @property osVersion Operating system version
 * @property sdkVersion SDK/API level
 * @property totalRamBytes Total RAM in bytes
 * @property availableRamBytes Available RAM in bytes
 * @property totalDiskBytes Total disk storage in bytes
 * @property availableDiskBytes Available disk storage in bytes
 * @property maxVideoWidth Maximum supported video width
 * @property maxVideoHeight Maximum supported video height
 * @property supportedCodecs List of supported codecs
 * @property maxConcurrentDecoders Maximum number of concurrent decoders
 */
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val resolutionWidth: Int?,
    val resolutionHeight: Int?,
    val rotation: Int? = null,
    val osVersion: String,
    val sdkVersion: Int,
    val totalRamBytes: Long,
    val availableRamBytes: Long,
    val totalDiskBytes: Long,
    val availableDiskBytes: Long,
    val maxVideoWidth: Int? = null,
    val maxVideoHeight: Int? = null,
    val supportedCodecs: List<String>? = null,
    val maxConcurrentDecoders: Int? = null
)
