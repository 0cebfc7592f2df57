/*
 * Holds the device details sent as a JSON body, each property serialized under its annotated
 * snake_case key.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Only the resolution and rotation fields are nullable and default to null, so callers may leave
 * them out; every other field must be supplied.
 */
data class RequestCodeRequest(
    @SerializedName("device_name")  val deviceName:  String,
    @SerializedName("device_id")    val deviceId:    String,
    @SerializedName("device_manufacturer") val deviceManufacturer: String,
    @SerializedName("device_model")  val deviceModel:  String,
    @SerializedName("resolution_width")  val resolutionWidth:  Int? = null,
    @SerializedName("resolution_height") val resolutionHeight: Int? = null,
    @SerializedName("rotation")     val rotation:    Int?    = null,
    @SerializedName("os_version")   val osVersion:   String,
    @SerializedName("sdk_version")  val sdkVersion:  Int
)
