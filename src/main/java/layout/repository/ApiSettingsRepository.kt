/*
 * Stores device API settings in two places. URLs, screen id, refresh interval, rotation and
 * resolution go into the "api_settings" DataStore. The bearer token goes into an encrypted
 * SharedPreferences file, or into an ordinary one if encryption setup fails. The token is cached
 * in tokenState, and apiSettings joins DataStore snapshots with that cache, loading the token on
 * demand through ensureTokenLoaded. Setters and persistBearerToken update storage, and the token
 * paths also update the cache, so apiSettings collectors see changes at once.
 */
package layout.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.domain.model.ApiSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.util.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository for API and configuration settings, backed by DataStore.
 */
@Singleton
class ApiSettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Key names are the stored names, so renaming one makes saved values unreadable.
     * bearerTokenKey is only read and removed by migrateTokenIfNeeded, since the token now lives
     * in SharedPreferences.
     */
    object PreferenceKeys {
        val baseUrlKey = stringPreferencesKey("base_url")
        val authServerUrlKey = stringPreferencesKey("auth_server_url")
        val screenIdKey = stringPreferencesKey("screen_id")
        val bearerTokenKey = stringPreferencesKey("bearer_token")
        val refreshIntervalKey = intPreferencesKey("refresh_interval")
        val screenRotationKey = intPreferencesKey("screen_rotation")
        val screenResolutionWidthKey = intPreferencesKey("screen_resolution_width")
        val screenResolutionHeightKey = intPreferencesKey("screen_resolution_height")
    }

    /**
     * This ordinary private file becomes securePrefs when encryption setup fails, and it is also
     * where readBearerToken looks for a leftover token.
     */
    @Suppress("DEPRECATION")
    private val fallbackPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("secure_api_settings_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Built on first access, which ensureTokenLoaded makes on Dispatchers.IO. If key or file
     * creation throws, this resolves to the very same fallbackPrefs instance, which
     * readBearerToken detects by identity.
     */
    private val securePrefs: SharedPreferences by lazy {
        try {
            val masterKey =
                MasterKey
                    .Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            EncryptedSharedPreferences.create(
                context,
                "secure_api_settings",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            AppLogger.logger.e(
                e,
                "Failed to create EncryptedSharedPreferences, falling back to plaintext"
            )
            fallbackPrefs
        }
    }

    /**
     * Null means the token has not been read yet. An empty string means it was read or cleared and
     * is absent, so storage is not read again.
     */
    private val tokenState = MutableStateFlow<String?>(null)
    /**
     * Serialises the storage read so that concurrent first collectors trigger only one load.
     */
    private val tokenMutex = Mutex()

    /**
     * Emits on every DataStore change and every token change. While tokenState is null, the map
     * suspends in ensureTokenLoaded, which then sets tokenState to the same value, and
     * distinctUntilChanged drops that repeat. Missing keys give "" for strings, 300 for
     * refreshInterval and null for rotation and resolution.
     */
    @Suppress("KDocMissingDocumentation")
    val apiSettings: Flow<ApiSettings> =
        context.dataStore.data.combine(
            tokenState.map { cached -> cached ?: ensureTokenLoaded() }.distinctUntilChanged()
        ) { preferences, token ->
            ApiSettings(
                baseUrl = preferences[PreferenceKeys.baseUrlKey] ?: "",
                authServerUrl = preferences[PreferenceKeys.authServerUrlKey] ?: "",
                screenId = preferences[PreferenceKeys.screenIdKey] ?: "",
                bearerToken = token,
                refreshInterval = preferences[PreferenceKeys.refreshIntervalKey] ?: 300,
                screenRotation = preferences[PreferenceKeys.screenRotationKey],
                screenResolutionWidth = preferences[PreferenceKeys.screenResolutionWidthKey],
                screenResolutionHeight = preferences[PreferenceKeys.screenResolutionHeightKey]
            )
        }

    /**
     * Reads the bearer token from encrypted storage, with fallback migration.
     *
     * This is a synchronous blocking call and must only be invoked inside Dispatchers.IO.
     */
    private fun readBearerToken(): String {
        // 1. Try encrypted storage first
        val token = securePrefs.getString("bearer_token", "") ?: ""
        if (token.isNotBlank()) return token
        // 2. If fallback plaintext exists, migrate to encrypted
        if (securePrefs !== fallbackPrefs) {
            val plainToken = fallbackPrefs.getString("bearer_token", "") ?: ""
            if (plainToken.isNotBlank()) {
                AppLogger.logger.i("Bearer token found in fallback storage — migrating to encrypted storage")
                try {
                    securePrefs.edit().putString("bearer_token", plainToken).apply()
                    fallbackPrefs.edit().remove("bearer_token").apply()
                } catch (e: Exception) {
                    AppLogger.logger.w(e, "Failed to migrate bearer token from fallback to encrypted storage")
                }
            }
            return plainToken
        }
        return token
    }

    /** Clears all API and device settings from both DataStore and encrypted storage. */
    suspend fun clearSettings() {
        context.dataStore.edit { it.clear() }
        securePrefs.edit().clear().apply()
        // Sets "" rather than null, so the cache counts as loaded and apiSettings emits an empty
        // token without reading storage again.
        tokenState.value = ""
    }

    /** Loads the bearer token from secure storage if not already cached. */
    suspend fun ensureTokenLoaded(): String {
        // This check skips the lock. It is repeated inside the lock because another coroutine may
        // have finished loading while this one waited.
        tokenState.value?.let { return it }
        tokenMutex.withLock {
            tokenState.value?.let { return it }
            val token =
                withContext(Dispatchers.IO) {
                    var lastException: Exception? = null
                    // Makes at most two attempts, pausing 500 ms only between them.
                    // return@withContext leaves the IO block at the first success.
                    repeat(2) { attempt ->
                        try {
                            return@withContext readBearerToken()
                        } catch (e: Exception) {
                            lastException = e
                            if (attempt == 0) {
                                // Brief delay before retry
                                kotlinx.coroutines.delay(500)
                            }
                        }
                    }
                    // After two failures, "" is cached, so later calls return it without retrying
                    // until a token is set again.
                    AppLogger.logger.e(lastException, "Failed to read bearer token from secure storage")
                    ""
                }
            tokenState.value = token
            return token
        }
    }

    /** One-time migration: if a plaintext token exists in DataStore, move it to secure storage. */
    suspend fun migrateTokenIfNeeded() {
        val storedToken = context.dataStore.data.first()[PreferenceKeys.bearerTokenKey]
        if (!storedToken.isNullOrBlank()) {
            AppLogger.logger.i("Migrating bearer token from DataStore to EncryptedSharedPreferences")
            val saved =
                withContext(Dispatchers.IO) {
                    try {
                        // commit writes synchronously and reports success, and that result decides
                        // below whether the DataStore copy may be deleted.
                        securePrefs.edit().putString("bearer_token", storedToken).commit()
                    } catch (e: Exception) {
                        AppLogger.logger.e(e, "Failed to persist bearer token to secure storage")
                        false
                    }
                }
            // Cached even if the write failed, so this process still uses the token. The DataStore
            // copy then stays, and the next call retries the move.
            tokenState.value = storedToken
            if (saved) {
                context.dataStore.edit { it.remove(PreferenceKeys.bearerTokenKey) }
            }
        } else {
            ensureTokenLoaded()
        }
    }

    /** Persists the screen resolution dimensions. */
    suspend fun setScreenResolution(width: Int?, height: Int?) {
        // Each dimension is handled on its own: a null removes its key, so apiSettings reports
        // null for it. For example, (1920, null) stores only the width.
        context.dataStore.edit { preferences ->
            if (width != null) {
                preferences[PreferenceKeys.screenResolutionWidthKey] = width
            } else {
                preferences.remove(PreferenceKeys.screenResolutionWidthKey)
            }
            if (height != null) {
                preferences[PreferenceKeys.screenResolutionHeightKey] = height
            } else {
                preferences.remove(PreferenceKeys.screenResolutionHeightKey)
            }
        }
    }

    /** Persists the CMS base URL. */
    suspend fun setBaseUrl(baseUrl: String) {
        context.dataStore.edit { preferences ->
            preferences[PreferenceKeys.baseUrlKey] = baseUrl
        }
    }

    /** Persists the screen id. */
    suspend fun setScreenId(screenId: String) {
        context.dataStore.edit { preferences ->
            preferences[PreferenceKeys.screenIdKey] = screenId
        }
    }

    /** Persists the screen rotation in degrees. */
    suspend fun updateScreenRotation(rotation: Int?) {
        context.dataStore.edit { preferences ->
            if (rotation != null) {
                preferences[PreferenceKeys.screenRotationKey] = rotation
            } else {
                preferences.remove(PreferenceKeys.screenRotationKey)
            }
        }
    }

    /** Persists the content refresh interval in seconds. */
    suspend fun setRefreshInterval(interval: Int?) {
        // A null removes the key, so apiSettings falls back to 300.
        context.dataStore.edit { preferences ->
            if (interval != null) {
                preferences[PreferenceKeys.refreshIntervalKey] = interval
            } else {
                preferences.remove(PreferenceKeys.refreshIntervalKey)
            }
        }
    }

    /** Persists the bearer token to encrypted storage and updates the in-memory cache. */
    fun persistBearerToken(token: String) {
        // apply writes to disk asynchronously, so no coroutine is needed; failures are logged, not
        // thrown.
        try {
            securePrefs.edit().putString("bearer_token", token).apply()
        } catch (e: Exception) {
            AppLogger.logger.e(e, "Failed to persist bearer token to secure storage")
        }
        // Updated even when the write failed, so apiSettings collectors get the new token for the
        // life of this process.
        tokenState.value = token
    }
}
