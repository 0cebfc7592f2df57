/*
 * Gives every Context one Preferences DataStore, stored under the name "api_settings", which
 * ApiSettingsRepository reads and writes.
 */
package layout.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "api_settings")
