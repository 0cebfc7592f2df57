/*
 * Gson target for a code and its expiry string, either of which may be null.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

data class RequestCodeResponse(
    @SerializedName("code")       val code:      String?,
    @SerializedName("expires_at") val expiresAt: String?
)
