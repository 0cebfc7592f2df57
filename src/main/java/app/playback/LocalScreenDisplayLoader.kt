/*
 * Reads a bundled JSON asset on the IO dispatcher, parses it with Gson into a screen display
 * response, and hands it back wrapped in a Result. Read and parse errors are logged and returned
 * as failures instead of being thrown to the caller.
 */
package app.playback

import android.content.Context
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.network.api.ScreenDisplayResponse
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class LocalScreenDisplayLoader
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val gson: Gson,
    ) {
        /**
         * Loads the screen display response from the `assets/screenDisplay.json` bundle.
         */
        suspend fun loadFromAssets(): Result<ScreenDisplayResponse> =
            withContext(Dispatchers.IO) {
                try {
                    // The reader is closed by use even when readText throws.
                    val jsonString =
                        context.assets.open("screenDisplay.json")
                            .bufferedReader(Charsets.UTF_8)
                            .use { it.readText() }

                    Timber.d("Loaded JSON (${jsonString.length} chars)")
                    val response = gson.fromJson(jsonString, ScreenDisplayResponse::class.java)

                    Timber.d("Parsed response: contentType=${response.data.contentType}")
                    // zones is nullable, so the logged size reads null when the zone list is
                    // absent.
                    Timber.d("Content: name=${response.data.content.name}, zones=${response.data.content.zones?.size}")

                    Result.success(response)
                } catch (e: IOException) {
                    Timber.e(e, "Failed to load screenDisplay.json from assets")
                    Result.failure(e)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to parse screenDisplay.json")
                    Result.failure(e)
                }
            }
    }
