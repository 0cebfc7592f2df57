/*
 * Screen record returned by registration; each field is nullable, so a missing JSON key simply
 * yields null.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

data class RegisteredScreenData(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("device_id") val deviceId: String?
)
