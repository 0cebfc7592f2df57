/*
 * Exposes a single Preferences DataStore named player_settings as a Context extension, created
 * lazily by the delegate.
 */
package layout.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.playerSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "player_settings"
)
