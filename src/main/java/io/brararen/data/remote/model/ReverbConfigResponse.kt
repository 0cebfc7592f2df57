/*
 * Gson target carrying connection settings: key, host, port, scheme and path.
 */
package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Only path is nullable, and it defaults to "/app" when built in Kotlin without it.
 */
data class ReverbConfigResponse(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("host")    val host: String,
    @SerializedName("port")    val port: Int,
    @SerializedName("scheme")  val scheme: String,
    @SerializedName("path")    val path: String? = "/app"
)
