package app.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine launched by ZonePlayerManagerImpl; runs its work on the main thread
internal suspend fun ZonePlayerManagerImpl.zonePlayerCoroutine() = withContext(Dispatchers.Main) {            ResumeRegularPlayback()
        }
