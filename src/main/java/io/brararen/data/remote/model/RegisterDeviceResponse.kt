/*
 * Holds the registration reply: an optional message and the registered screen, either possibly
 * absent.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

data class RegisterDeviceResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("screen") val screen: RegisteredScreenData?
)
