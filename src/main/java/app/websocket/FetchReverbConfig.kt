/*
 * Fetches the Reverb connection settings from the CMS with a bearer token and parses the JSON body
 * with Gson into ReverbConfigResponse. Any failure, whether a non-success status, a network error
 * or a parse error, yields null, so callers need only a null check.
 */
package app.websocket

import io.brararen.data.remote.model.ReverbConfigResponse
import timber.log.Timber

/**
 * Fetch Reverb configuration from CMS API.
 */
suspend fun fetchReverbConfig(baseUrl: String, authToken: String): ReverbConfigResponse? {
    try {
        // Trailing slashes are trimmed, so a base ending in /api/ and one ending in /api both give
        // a URL ending in /api/reverb-config.
        val configUrl = "${baseUrl.trimEnd('/')}/reverb-config"
        Timber.i("Fetching Reverb config from: $configUrl")

        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        val request = okhttp3.Request.Builder()
            .url(configUrl)
            .header("Authorization", "Bearer $authToken")
            .header("Content-Type", "application/json")
            .build()

        // execute() blocks the calling thread for up to the 10 s connect and read timeouts; being
        // a suspend function does not by itself move this work off that thread.
        val response = client.newCall(request).execute()

        Timber.i("Reverb config response: ${response.code}, successful=${response.isSuccessful}")

        return if (response.isSuccessful && response.body != null) {
            val bodyString = response.body!!.string()
            Timber.i("Reverb config body: $bodyString")
            com.google.gson.Gson().fromJson(bodyString, ReverbConfigResponse::class.java)
        } else {
            Timber.w("Failed to fetch Reverb config from CMS (${response.code})")
            response.close()
            null
        }
    } catch (e: Exception) {
        Timber.e(e, "Error fetching Reverb config from CMS")
        return null
    }
}
