package app.playback

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import app.util.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import layout.repository.ApiSettingsRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service responsible for capturing screenshots of the player and reporting them to the API.
 * Uses PixelCopy API (Android O+) for hardware-accelerated capture of the entire window including SurfaceViews.
 */
@Singleton
class ScreenshotCaptureService @Inject constructor(
    @ApplicationContext context: Context,
    private val apiSettingsRepository: ApiSettingsRepository
) {
    /**
     * The service is a singleton, so every upload shares this client's connection pool.
     */
    private val httpClient = OkHttpClient()
    /**
     * Null until setWindowProvider is called; captures are skipped while it is null or returns
     * null.
     */
    internal var windowProvider: (() -> Window?)? = null

    /**
     * Sets the window provider for capturing screenshots. The provider
     * is called each time a capture is attempted.
     */
    fun setWindowProvider(provider: () -> Window?) {
        windowProvider = provider
    }

    /**
     * Captures a screenshot of the entire window using PixelCopy API (Android O+).
     * @return Bitmap of the entire window, or null if capture failed
     */
    private suspend fun captureWindowBitmap(): Bitmap? {
        // The provider is invoked again rather than reusing the caller's window, so a window gone
        // since that check yields null.
        val window = windowProvider?.invoke()
        if (window == null) {
            AppLogger.d("Window provider not set or returned null")
            return null
        }

        // PixelCopy requires Android O (API 26) or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AppLogger.w("PixelCopy requires Android O+ (API 26+)")
            return null
        }

        // Capture on main thread
        return withContext(Dispatchers.Main) {
                    try {
                        // Get window decor view dimensions
                        val decorView = window.decorView
                        // ARGB_8888 takes 4 bytes per pixel; a 1920x1080 window needs about 8.3
                        // MB.
                        val width = decorView.width
                        val height = decorView.height

                        // Before the first layout the decor view reports 0x0, and createBitmap
                        // rejects non-positive sizes.
                        if (width <= 0 || height <= 0) {
                            AppLogger.w("Invalid window dimensions: ${width}x$height")
                            return@withContext null
                        }

                        // Create bitmap to receive the capture
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                        // Use suspendCancellableCoroutine to wait for PixelCopy callback
                        suspendCancellableCoroutine<Bitmap?> { continuation ->
                            PixelCopy.request(
                                window,
                                bitmap,
                                PixelCopyListener(width, height, continuation, bitmap),
                                Handler(Looper.getMainLooper())
                            )
                        }
            } catch (e: Exception) {
                // A PixelCopy failure arrives here as the listener's exception, so every capture
                // failure yields null.
                AppLogger.e(e, "Failed to capture window bitmap")
                null
            }
        }
    }

    /**
     * Captures the current frame and uploads it to the API.
     * This is a suspend function that handles all async operations safely.
     */
    suspend fun captureAndUpload() {
        withContext(Dispatchers.IO) {
            try {
                val settings = apiSettingsRepository.apiSettings.first()
                // Both values are needed for the URL and Authorization header; an empty one ends
                // the attempt before any capture work.
                if (settings.screenId.isEmpty() || settings.bearerToken.isEmpty()) {
                    AppLogger.w("Screen ID or bearer token not configured, skipping screenshot")
                    return@withContext
                }

                // Check if we have a window available
                val window = windowProvider?.invoke()
                if (window == null) {
                    AppLogger.w("No activity window available for screenshot capture")
                    return@withContext
                }

                // Suspends while switching to Main and waiting for the PixelCopy callback.
                val bitmap = captureWindowBitmap()

                if (bitmap != null) {
                    // Now do I/O on background thread
                    withContext(Dispatchers.IO) {
                        try {
                            // Re-fetch settings in this context
                            val currentSettings = apiSettingsRepository.apiSettings.first()
                            if (currentSettings.screenId.isEmpty() || currentSettings.bearerToken.isEmpty()) {
                                AppLogger.w("No API settings available, skipping screenshot upload")
                                return@withContext
                            }

                            // The ID must parse as an Int: "12" posts to screens/12/screenshot,
                            // while a non-numeric ID skips the upload.
                            val screenIdInt = currentSettings.screenId.toIntOrNull()
                            if (screenIdInt == null) {
                                AppLogger.w("Invalid screen ID: ${currentSettings.screenId}")
                                return@withContext
                            }

                            // Compress image to reduce upload overhead
                            val byteArrayOutputStream = ByteArrayOutputStream()
                            // Quality 80 out of 100; the whole JPEG is held in memory before
                            // sending.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                            val imageByteArray = byteArrayOutputStream.toByteArray()

                            // The file name carries the capture time in epoch milliseconds.
                            val requestBody = MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart(
                                    "image",
                                    "screenshot_${Instant.now().toEpochMilli()}.jpg",
                                    imageByteArray.toRequestBody("image/jpeg".toMediaType())
                                )
                                .build()

                            // baseUrl is joined without a separator, so it must end with a slash.
                            val request = Request.Builder()
                                .url("${currentSettings.baseUrl}screens/$screenIdInt/screenshot")
                                .addHeader("Authorization", "Bearer ${currentSettings.bearerToken}")
                                .post(requestBody)
                                .build()

                            // execute() blocks this IO thread until the response arrives.
                            val response = httpClient.newCall(request).execute()
                            // A non-2xx status is only logged; nothing retries.
                            if (response.isSuccessful) {
                                AppLogger.d("Screenshot uploaded successfully")
                            } else {
                                AppLogger.w("Screenshot upload failed: ${response.code}")
                            }
                            // Closing returns the connection to the client's pool.
                            response.close()
                        } catch (e: Exception) {
                            AppLogger.e(e, "Failed to upload screenshot")
                        }
                    }
                } else {
                    AppLogger.w("Failed to capture view bitmap")
                }
            } catch (e: Exception) {
                AppLogger.e(e, "Failed to capture and upload screenshot")
            }
        }
    }
}
