/*
 * Adds to Context a Preferences DataStore named "device_registration", created once by the
 * preferencesDataStore delegate and kept apart from "api_settings".
 */
package layout.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.registrationDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "device_registration"
)
