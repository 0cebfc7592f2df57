/*
 * Pairs an Android device with a remote service through a short code and then reports the device's
 * hardware details to the tenant service the code was linked to. requestRegistrationCode sends
 * device details to the auth server and stores the returned code in a preferences DataStore.
 * checkRegistrationStatus is then polled with that stored code until the server answers linked or
 * expired. On linked, it saves the tenant token, base URL and screen id through
 * ApiSettingsRepository, calls registerDeviceDetails and clears the code. Both getDeviceInfo and
 * the CMS calls read the same settings, and the CMS calls also share the injected
 * AuthTokenInterceptor, whose token is set before each CMS client is built.
 */
package layout.repository

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.codec.CodecCapabilityProbe
import app.util.AppLogger
import app.network.AuthTokenInterceptor
import app.network.NetworkFactory
import com.google.gson.GsonBuilder
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.data.remote.ApiService
import io.brararen.data.remote.AuthApiService
import io.brararen.data.remote.model.RegisterDeviceRequest
import io.brararen.data.remote.model.RequestCodeRequest
import io.brararen.domain.model.DeviceInfo
import io.brararen.domain.model.RegistrationCode
import io.brararen.domain.model.RegistrationStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class DeviceRegistrationRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: ApiService,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val codecCapabilitiesCollector: CodecCapabilityProbe,
    private val authInterceptor: AuthTokenInterceptor
) {
    /**
     * Keys in registrationDataStore: the code, its expiry and the pairing URL are cleared once
     * pairing ends, while the device id and name are written on each code request and never
     * removed here.
     */
    object PreferenceKeys {
        val DEVICE_ID_KEY = stringPreferencesKey("device_id")
        val DEVICE_NAME_KEY = stringPreferencesKey("device_name")
        val CURRENT_CODE_KEY = stringPreferencesKey("current_code")
        val CODE_EXPIRES_AT_KEY = stringPreferencesKey("code_expires_at")
        val REGISTRATION_URL_KEY = stringPreferencesKey("registration_url")
    }

    /**
     * Used only to serialise a parsed response body into the debug log.
     */
    private val gson = GsonBuilder().create()

    init {
        context.registrationDataStore.data
    }

    /**
     * Request a registration code from the auth server
     * Sends device information to help identify the pairing request
     */
    suspend fun requestRegistrationCode(): Result<RegistrationCode> {
        // Any exception from device probing, settings reads, the network call or the DataStore
        // write is caught and returned as a failed Result rather than thrown.
        return try {
            // Collect device information to send with code request
            val baseDeviceInfo = getDeviceInfo()

            // Create request with device info
            val codeRequest = RequestCodeRequest(
                deviceName = baseDeviceInfo.deviceName,
                deviceId = baseDeviceInfo.deviceId,
                deviceManufacturer = baseDeviceInfo.manufacturer,
                deviceModel = baseDeviceInfo.model,
                resolutionWidth = baseDeviceInfo.resolutionWidth,
                resolutionHeight = baseDeviceInfo.resolutionHeight,
                rotation = baseDeviceInfo.rotation,
                osVersion = baseDeviceInfo.osVersion,
                sdkVersion = baseDeviceInfo.sdkVersion
            )

            AppLogger.logger.d("Requesting registration code with device info: deviceId=${baseDeviceInfo.deviceId}, deviceName=${baseDeviceInfo.deviceName}")

            val authApiService = getAuthApiService()
            val response = authApiService.requestRegistrationCode(codeRequest)

            // Log the actual response body for debugging
            val responseBody = response.errorBody()?.string() ?: response.body()?.let { gson.toJson(it) }
            AppLogger.logger.d("Registration code response: code=${response.code()}, raw=$responseBody")

            if (response.isSuccessful && response.body() != null) {
                val codeResponse = response.body()!!

                // Log the parsed response fields for debugging
                AppLogger.logger.d("Response body: code=${codeResponse.code}, expiresAt=${codeResponse.expiresAt}")

                // Validate code if present (might be null or blank)
                if (codeResponse.code == null || codeResponse.code.isBlank()) {
                    val errorMsg = "Invalid response from server: code=${codeResponse.code}"
                    AppLogger.logger.e(errorMsg)
                    return Result.failure(Exception(errorMsg))
                }

                // The auth server URL has trailing slashes trimmed, so a stored value ending in
                // one or more slashes still gets exactly one slash before the pairing path; a
                // blank setting falls back to the built-in default host.
                val registrationUrl = "${apiSettingsRepository.apiSettings.first().authServerUrl.ifBlank { "https://auth.pairing.example" }.trimEnd('/')}/pairing/link"

                // Store code and metadata in DataStore (expiresAt may be null, use empty string)
                context.registrationDataStore.edit { preferences ->
                    preferences[PreferenceKeys.CURRENT_CODE_KEY] = codeResponse.code
                    // A null expiry is stored, and returned below, as an empty string, so readers
                    // of this key must treat empty as no known expiry.
                    preferences[PreferenceKeys.CODE_EXPIRES_AT_KEY] = codeResponse.expiresAt ?: ""
                    preferences[PreferenceKeys.REGISTRATION_URL_KEY] = registrationUrl
                    preferences[PreferenceKeys.DEVICE_ID_KEY] = baseDeviceInfo.deviceId
                    preferences[PreferenceKeys.DEVICE_NAME_KEY] = baseDeviceInfo.deviceName
                }

                val registrationCode = RegistrationCode(
                    code = codeResponse.code,
                    expiresAt = codeResponse.expiresAt ?: "",
                    registrationUrl = registrationUrl
                )

                AppLogger.logger.d("Registration code obtained: ${codeResponse.code}, URL: $registrationUrl")
                Result.success(registrationCode)
            } else {
                // The error body was already read for the log above
                val errorBody = response.errorBody()?.let { responseBody } ?: "No error body"
                AppLogger.logger.e("Failed to request registration code: ${response.code()} - ${response.message()} - $errorBody")
                Result.failure(Exception("Failed to request registration code: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            AppLogger.logger.e(e, "Error requesting registration code")
            Result.failure(e)
        }
    }

    /**
     * Check the current registration/pairing status
     */
    suspend fun checkRegistrationStatus(): Result<RegistrationStatus> {
        return try {
            // With no stored code the pairing flow has not begun, so NotStarted is returned
            // without any network call.
            val code = context.registrationDataStore.data.first()[
                PreferenceKeys.CURRENT_CODE_KEY] ?: return Result.success(RegistrationStatus.NotStarted)

            val authApiService = getAuthApiService()
            val response = authApiService.checkRegistrationStatus(code)

            AppLogger.logger.d("Check status response: code=${response.code()}, body=${response.body()}")

            if (response.isSuccessful && response.body() != null) {
                val statusResponse = response.body()!!
                val status = statusResponse.status

                // Any status string other than null, linked or expired, including an unknown
                // value, is treated as still pending.
                when (status) {
                    null -> {
                        AppLogger.logger.w("Check status response has no status, assuming pending")
                        Result.success(RegistrationStatus.Pending)
                    }
                    "linked" -> {
                        // Device has been linked! Extract tenant-specific token and API URL
                        val tenantToken = statusResponse.screenToken
                        val tenantApiUrl = statusResponse.tenantApiUrl

                        // A linked answer missing either the token or the tenant URL is reported
                        // as Pending, so the caller keeps polling and the stored code is kept.
                        if (tenantToken != null && tenantApiUrl != null) {
                            AppLogger.logger.d("Auth server returned tenantApiUrl: $tenantApiUrl")

                            // Append /api/v1/ if not already present
                            val baseUrl = if (tenantApiUrl.endsWith("/api/v1/")) {
                                tenantApiUrl
                            } else {
                                "${tenantApiUrl.trimEnd('/')}/api/v1/"
                            }

                            AppLogger.logger.d("Saving baseUrl: $baseUrl")

                            // Save tenant token and API URL to DataStore
                            apiSettingsRepository.persistBearerToken(tenantToken)
                            // The token and base URL must be saved before registerDeviceDetails
                            // runs, because getCmsApiService reads both from settings to build its
                            // client.
                            apiSettingsRepository.setBaseUrl(baseUrl)

                            // Save screen_id from backend
                            statusResponse.screenId?.let { screenId ->
                                apiSettingsRepository.setScreenId(screenId)
                            }

                            // Now send device info to the tenant's CMS
                            registerDeviceDetails()

                            // Clear registration code data
                            context.registrationDataStore.edit { preferences ->
                                preferences.remove(PreferenceKeys.CURRENT_CODE_KEY)
                                preferences.remove(PreferenceKeys.CODE_EXPIRES_AT_KEY)
                                preferences.remove(PreferenceKeys.REGISTRATION_URL_KEY)
                            }

                            AppLogger.logger.d("Device linked successfully with tenant API: $baseUrl")
                            // A missing screen id is passed as an empty string and a missing
                            // screen name as a fixed placeholder, so Completed always carries
                            // non-null values.
                            Result.success(RegistrationStatus.Completed(statusResponse.screenId ?: "", tenantToken, statusResponse.screenName ?: "Screen"))
                        } else {
                            AppLogger.logger.w("Linked status but missing screenToken or tenantApiUrl")
                            Result.success(RegistrationStatus.Pending)
                        }
                    }
                    "expired" -> {
                        // Code has expired
                        context.registrationDataStore.edit { preferences ->
                            preferences.remove(PreferenceKeys.CURRENT_CODE_KEY)
                            preferences.remove(PreferenceKeys.CODE_EXPIRES_AT_KEY)
                            preferences.remove(PreferenceKeys.REGISTRATION_URL_KEY)
                        }
                        Result.success(RegistrationStatus.Expired)
                    }
                    else -> {
                        // Still waiting for user to link the pairing code
                        Result.success(RegistrationStatus.Pending)
                    }
                }
            } else {
                // Unlike the code request, this branch reads the error body itself, since nothing
                // earlier in this method consumed it.
                val errorBody = response.errorBody()?.string() ?: "No error body"
                AppLogger.logger.w("Check status failed: ${response.code()} - ${response.message()} - $errorBody")
                // Status 404 through 599 is treated as a transient server state and reported as
                // Pending, while any other unsuccessful code, such as 401 or 403, becomes a
                // failure; for example 503 keeps polling but 400 does not.
                if (response.code() in 404..599) {
                    // Keep polling - backend endpoint might not be ready yet
                    AppLogger.logger.d("Backend endpoint not ready, continuing to poll...")
                    Result.success(RegistrationStatus.Pending)
                } else {
                    val errorMsg = "Failed to check registration status: ${response.code()} ${response.message()}"
                    Result.failure(Exception(errorMsg))
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.e(e, "Error checking registration status")
            Result.failure(e)
        }
    }

    /** Removes the pending code, its expiry and the pairing URL; the device id and name stay. */
    suspend fun clearRegistrationData() {
        // Called on its own, for example to restart pairing; checkRegistrationStatus performs the
        // same removal after linked and expired answers.
        context.registrationDataStore.edit { preferences ->
            preferences.remove(PreferenceKeys.CURRENT_CODE_KEY)
            preferences.remove(PreferenceKeys.CODE_EXPIRES_AT_KEY)
            preferences.remove(PreferenceKeys.REGISTRATION_URL_KEY)
        }
    }

    /**
     * Get API service configured for auth server
     * Priority: stored authServerUrl > default auth server
     */
    private suspend fun getAuthApiService(): AuthApiService {
        // A new Retrofit client is built on every call, so a changed auth server URL takes effect
        // on the next request without restarting.
        val settings = apiSettingsRepository.apiSettings.first()
        val baseUrl = settings.authServerUrl.ifBlank { "https://auth.pairing.example" }

        val gson = NetworkFactory.createGson()
        // No interceptor is passed, so requests to the auth server carry no bearer token.
        val okHttpClient = NetworkFactory.createOkHttpClient(null, null, false)
        val retrofit = NetworkFactory.createRetrofit(baseUrl, okHttpClient, gson)
        return retrofit.create(AuthApiService::class.java)
    }

    /**
     * Get CMS API service configured with the device's auth token and base URL
     * Priority: stored baseUrl > default CMS URL
     */
    private suspend fun getCmsApiService(): ApiService {
        val settings = apiSettingsRepository.apiSettings.first()
        // The interceptor is shared with isDeviceRegistered, so whichever of them runs last
        // decides the token sent on later requests through it.
        authInterceptor.setAuthToken(settings.bearerToken)

        // Always use the stored baseUrl, which should already include /api/v1/
        // The baseUrl is set from the tenant API URL received from the auth server
        val baseUrl = settings.baseUrl.ifBlank { "https://app.cms.example/api/v1/" }

        AppLogger.logger.d("getCmsApiService: Using baseUrl=$baseUrl")

        val gson = NetworkFactory.createGson()
        val okHttpClient = NetworkFactory.createOkHttpClient(authInterceptor, null, false)
        val retrofit = NetworkFactory.createRetrofit(baseUrl, okHttpClient, gson)
        return retrofit.create(ApiService::class.java)
    }

    /**
     *  Return the device info
     */
    suspend fun getDeviceInfo(): DeviceInfo {
        // Read settings once
        val settings = apiSettingsRepository.apiSettings.first()
        // A configured rotation wins over the live display rotation; the live value may be null if
        // the display cannot be queried.
        val rotation = settings.screenRotation ?: getDisplayRotation()
        val overrideWidth = settings.screenResolutionWidth
        val overrideHeight = settings.screenResolutionHeight

        // Use the physical display size
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // The Point stays at 0 by 0 when the window manager or display is unavailable, which
        // triggers the fallback below.
        val size = Point()
        @Suppress("DEPRECATION")
        windowManager?.defaultDisplay?.getRealSize(size)

        val realWidth = size.x
        val realHeight = size.y

        // Fallback to DisplayMetrics if windowManager fails
        val fallbackWidth = context.resources.displayMetrics.widthPixels
        val fallbackHeight = context.resources.displayMetrics.heightPixels

        // A zero or negative real size falls back to the resource display metrics, and a fallback
        // that is also not positive becomes null below.
        val actualWidth = if (realWidth > 0) realWidth else fallbackWidth
        val actualHeight = if (realHeight > 0) realHeight else fallbackHeight

        val detectedWidth = actualWidth.takeIf { it > 0 }
        val detectedHeight = actualHeight.takeIf { it > 0 }

        // This only logs; it fires when no override dimension is set at all and at least one
        // detected dimension is missing.
        if (overrideWidth == null && overrideHeight == null &&
            (detectedWidth == null || detectedHeight == null)) {
            AppLogger.logger.w(
                "Device resolution unavailable (auto=${actualWidth}x$actualHeight, " +
                    "override=${overrideWidth}x$overrideHeight); reporting null so CMS can push an override"
            )
        }

        // Prefer a complete override (both width and height), otherwise the detected
        // dimensions. Values are null when neither is available.
        val (resolutionWidth, resolutionHeight) = when {
            // An override counts only when both dimensions are set; a lone width or height is
            // ignored in favour of the detected size.
            overrideWidth != null && overrideHeight != null -> {
                // Override is authoritative, adjust for rotation if needed
                if (rotation == 90 || rotation == 270) {
                    Pair(
                        maxOf(overrideWidth, overrideHeight),
                        minOf(overrideWidth, overrideHeight)
                    )
                } else {
                    Pair(overrideWidth, overrideHeight)
                }
            }
            // Detected dimensions are reported as measured, with no rotation adjustment.
            detectedWidth != null && detectedHeight != null -> Pair(detectedWidth, detectedHeight)
            else -> Pair(null, null)
        }

        AppLogger.logger.d("Device resolution: raw=${actualWidth}x$actualHeight, override=${overrideWidth}x$overrideHeight, rotation=$rotation, reporting=${resolutionWidth}x$resolutionHeight")

        // ANDROID_ID can be null on some devices, in which case a fixed placeholder id is used
        // instead.
        val deviceId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unknown-device"

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Trimming drops the separator space when the manufacturer or model string is empty.
        val deviceName = "$manufacturer $model".trim()

        val displayRotation = rotation ?: getDisplayRotation()

        // Get memory information
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the activity manager is unavailable, the MemoryInfo fields keep their default value
        // of zero.
        activityManager?.getMemoryInfo(memoryInfo)

        val totalRamBytes = memoryInfo.totalMem
        val availableRamBytes = memoryInfo.availMem

        // Get internal storage
        val internalStorageDir = android.os.Environment.getDataDirectory()
        // Total and available bytes refer to the internal data partition, not external storage.
        val internalStat = android.os.StatFs(internalStorageDir.path)
        val totalDiskBytes = internalStat.totalBytes
        val availableDiskBytes = internalStat.availableBytes

        // Get codec capabilities
        val codecCapabilities = codecCapabilitiesCollector.getCapabilities()
        // Int.MAX_VALUE from the probe is turned into null, as is an empty codec list below, so
        // the request omits these fields instead of sending that value.
        val maxVideoWidth = codecCapabilities.maxVideoWidth.takeIf { it != Int.MAX_VALUE }
        val maxVideoHeight = codecCapabilities.maxVideoHeight.takeIf { it != Int.MAX_VALUE }
        val supportedCodecs = codecCapabilities.supportedCodecs.takeIf { it.isNotEmpty() }
        val maxConcurrentDecoders = codecCapabilities.maxConcurrentDecoders

        return DeviceInfo(
            deviceId = deviceId,
            deviceName = deviceName,
            manufacturer = manufacturer.ifBlank { "Unknown" },
            model = model.ifBlank { "Unknown" },
            resolutionWidth = resolutionWidth,
            resolutionHeight = resolutionHeight,
            rotation = displayRotation,
            osVersion = Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: "Unknown",
            sdkVersion = Build.VERSION.SDK_INT,
            totalRamBytes = totalRamBytes,
            availableRamBytes = availableRamBytes,
            totalDiskBytes = totalDiskBytes,
            availableDiskBytes = availableDiskBytes,
            maxVideoWidth = maxVideoWidth,
            maxVideoHeight = maxVideoHeight,
            supportedCodecs = supportedCodecs,
            maxConcurrentDecoders = maxConcurrentDecoders
        )
    }

    private fun getDisplayRotation(): Int? {
        @Suppress("DEPRECATION")
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager

        @Suppress("DEPRECATION")
        val displayRotation = windowManager?.defaultDisplay?.rotation

        // Maps the Surface rotation constants 0 to 3 onto degrees; any other value or an
        // unavailable display yields null.
        return when (displayRotation) {
            0 -> 0
            1 -> 90
            2 -> 180
            3 -> 270
            else -> null
        }
    }

    /**
     * Check whether the device is still registered by verifying its credentials with the CMS
     */
    suspend fun isDeviceRegistered(): Boolean {
        val settings = apiSettingsRepository.apiSettings.first()

        // Without configured credentials the method returns false without contacting the network.
        if (!settings.isConfigured()) {
            AppLogger.logger.d("No local credentials found")
            return false
        }

        // Set auth token for the interceptor
        authInterceptor.setAuthToken(settings.bearerToken)
        AppLogger.logger.d("Auth token set before registration verification")

        // Verify token is still valid by making an actual API call
        return try {
            // Builds its own CMS client instead of calling getCmsApiService, using the same
            // blank-URL default and the token set on the shared interceptor just above.
            val baseUrl = settings.baseUrl.ifBlank { "https://app.cms.example/api/v1/" }
            AppLogger.logger.d("Verifying screen authentication with API (screen_id: ${settings.screenId}, baseUrl: $baseUrl)...")

            val gson = NetworkFactory.createGson()
            val okHttpClient = NetworkFactory.createOkHttpClient(authInterceptor, null, false)
            val retrofit = NetworkFactory.createRetrofit(baseUrl, okHttpClient, gson)
            val apiService = retrofit.create(ApiService::class.java)

            // Without a stored screen_id the display endpoint cannot be used, so the
            // token is validated through the reverb config endpoint instead.
            val response = if (settings.screenId.isBlank()) {
                AppLogger.logger.w("No screen_id stored; validating token via reverb-config instead of screen display")
                apiService.getReverbConfig()
            } else {
                apiService.getScreenDisplay(settings.screenId)
            }

            if (response.isSuccessful) {
                AppLogger.logger.d("Screen authentication verified successfully")

                // With no screen_id stored, send this device's details to the CMS
                if (settings.screenId.isBlank()) {
                    registerDeviceDetails()
                    return true
                }
            } else {
                // An HTTP error does not clear the stored credentials
                AppLogger.logger.w("Auth verification returned ${response.code()} — keeping credentials, assuming still registered")
            }

            // Once credentials are configured the result is true on success, on an HTTP error and
            // on an exception alike; only the false path above reports unregistered.
            true
        } catch (e: Exception) {
            // Keep credentials on exceptions as well
            AppLogger.logger.e(e, "Error verifying screen authentication, assuming still registered")
            true
        }
    }

    /**
     * Send device information to the CMS after successful registration
     */
    suspend fun registerDeviceDetails() {
        // All failures are logged and swallowed, so callers such as checkRegistrationStatus
        // continue even when this step fails.
        try {
            val deviceInfo = getDeviceInfo()

            // The platform name and app version are fixed literals here, while every other field
            // comes from getDeviceInfo.
            val detailsRequest = RegisterDeviceRequest(
                deviceName = deviceInfo.deviceName,
                deviceId = deviceInfo.deviceId,
                deviceManufacturer = deviceInfo.manufacturer,
                deviceModel = deviceInfo.model,
                resolutionWidth = deviceInfo.resolutionWidth,
                resolutionHeight = deviceInfo.resolutionHeight,
                rotation = deviceInfo.rotation,
                platform = "android",
                appVersion = "0.6.7",
                osVersion = deviceInfo.osVersion,
                sdkVersion = deviceInfo.sdkVersion,
                totalRamBytes = deviceInfo.totalRamBytes,
                availableRamBytes = deviceInfo.availableRamBytes,
                totalDiskBytes = deviceInfo.totalDiskBytes,
                availableDiskBytes = deviceInfo.availableDiskBytes,
                maxVideoWidth = deviceInfo.maxVideoWidth,
                maxVideoHeight = deviceInfo.maxVideoHeight,
                supportedCodecs = deviceInfo.supportedCodecs,
                maxConcurrentDecoders = deviceInfo.maxConcurrentDecoders
            )

            AppLogger.logger.d("Registering device: ${deviceInfo.deviceName} (${deviceInfo.deviceId})")

            // Must run after the tenant token and base URL are saved, since this client is built
            // from the stored settings.
            val cmsService = getCmsApiService()
            val response = cmsService.registerDevice(detailsRequest)

            if (response.isSuccessful && response.body() != null) {
                val registerResponse = response.body()!!
                AppLogger.logger.d("Device registered successfully: ${registerResponse.message}, screen: ${registerResponse.screen?.name} (id: ${registerResponse.screen?.id})")

                // Save screen ID for future reference
                registerResponse.screen?.id?.let { screenId ->
                    apiSettingsRepository.setScreenId(screenId.toString())
                }
            } else {
                val errorMsg = "Failed to register device details: ${response.code()} - ${response.message()}"
                val errorBody = response.errorBody()?.string() ?: "No error body"
                AppLogger.logger.w("$errorMsg - Error: $errorBody")
            }
        } catch (e: Exception) {
            AppLogger.logger.e(e, "Error registering device details")
            // Don't throw - this is non-critical
        }
    }
}
