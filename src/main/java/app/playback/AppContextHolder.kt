/*
 * Wraps the application-scoped Context in a Hilt singleton so other classes can inject it.
 */
package app.playback

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppContextHolder @Inject constructor(
    @ApplicationContext val context: Context
)
