/*
 * Registration code record with nullable fields; the expiry and use times remain unparsed strings
 * from the JSON.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

data class RegistrationCodeData(
    @SerializedName("id") val id: Int?,
    @SerializedName("code") val code: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("used_at") val usedAt: String?
)
