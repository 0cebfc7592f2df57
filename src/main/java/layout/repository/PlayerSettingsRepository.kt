/*
 * Reads and writes player settings kept in the player_settings DataStore. settingsFlow maps raw
 * preferences to PlayerSettings, and reads take its first emission. Writes go through an atomic
 * edit, after which settingsFlow emits the new values.
 */
package layout.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.domain.model.PlayerSettings
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class PlayerSettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    object Keys {
        val disableAudioKey = booleanPreferencesKey("disable_audio")
        val screenControlEnabledKey = booleanPreferencesKey("screen_control_enabled")
    }

    /**
     * Absent keys default to true, so on a fresh install audio is disabled and screen control is
     * enabled.
     */
    val settingsFlow: Flow<PlayerSettings> = context.playerSettingsDataStore.data
        .map { prefs ->
            PlayerSettings(
                disableAudio = prefs[Keys.disableAudioKey] ?: true,
                screenControlEnabled = prefs[Keys.screenControlEnabledKey] ?: true
            )
        }

    suspend fun getScreenControlEnabled(): Boolean =
        settingsFlow.first().screenControlEnabled

    /**
     * Only the screen-control key is written; disable_audio is read in this class but never set
     * here.
     */
    suspend fun updateScreenControlEnabled(enabled: Boolean) {
        context.playerSettingsDataStore.edit { prefs ->
            prefs[Keys.screenControlEnabledKey] = enabled
        }
    }

}
