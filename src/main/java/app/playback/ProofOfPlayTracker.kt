package app.playback

import android.os.SystemClock
import io.brararen.domain.model.AppState
import io.brararen.domain.model.ProofOfPlayEvent
import io.brararen.domain.model.ProofOfPlayEventType
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import layout.repository.ProofOfPlayRepository
import timber.log.Timber

/**
 * Tracks proof-of-play events for content playback in signage zones.
 * 
 * This class is responsible for:
 * - Recording when content starts playing
 * - Recording when content finishes playing (completion)
 * - Respecting CMS-controlled tracking settings
 * - Only tracking when app is in foreground (RUNNING state)
 */
@Singleton
class ProofOfPlayTracker @Inject constructor(
    private val proofOfPlayRepository: ProofOfPlayRepository,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val screenStatusManager: ScreenStatusManager
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later tracking calls; IO
     * runs the settings read and repository writes.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // Track active playback sessions per zone for completion events
    internal val activeSessions: MutableMap<String, PlaybackSession> = ConcurrentHashMap()
    
    // CMS-controlled enable/disable flag
    internal val trackingEnabled = MutableStateFlow(true)
    
    // Session info for tracking start time
    internal data class PlaybackSession(
        val zoneId: String,
        val contentItem: ZoneContentItem,
        val startedAt: Instant,
        val startedAtElapsedMs: Long
    )
    
    /**
     * Get current screen ID from settings, or an empty string on error.
     */
    private suspend fun getScreenId(): String {
        return try {
            // first() takes one settings value and does not keep collecting; any exception becomes
            // "", which both track methods treat as not configured.
            val settings = apiSettingsRepository.apiSettings.first()
            settings.screenId
        } catch (e: Exception) {
            Timber.e(e, "Error getting screen ID")
            ""
        }
    }
    
    /**
     * Check if app is in foreground (RUNNING state).
     */
    internal fun isAppInForeground(): Boolean {
        return screenStatusManager.appStateFlow.value == AppState.RUNNING
    }
    
    /**
     * Set whether proof-of-play tracking is enabled.
     * Called when CMS configuration is updated.
     */
    fun setTrackingEnabled(enabled: Boolean) {
        // Only a real change logs or clears sessions, so repeated CMS updates with the same value
        // leave open sessions alone.
        if (trackingEnabled.value != enabled) {
            trackingEnabled.value = enabled
            Timber.i("Proof-of-play tracking ${if (enabled) "enabled" else "disabled"} by CMS")
            
            // Clear active sessions when disabling
            if (!enabled) {
                // A completion after this finds no session and reports the item's configured
                // duration instead of the measured time.
                activeSessions.clear()
                Timber.d("Cleared all active proof-of-play sessions")
            }
        }
    }
    
    /**
     * Track when content starts playing in a zone.
     * Records a "started" event and creates a session for completion tracking.
     * 
     * @param zoneId The zone where content is playing
     * @param contentItem The content item that started playing
     */
    fun trackContentStarted(
        zoneId: String,
        contentItem: ZoneContentItem
    ) {
        // Check if we should track (app in foreground and enabled)
        if (!isAppInForeground()) {
            Timber.d("Skipping proof-of-play tracking: app not in foreground")
            return
        }
        
        if (!trackingEnabled.value) {
            Timber.d("Skipping proof-of-play tracking: disabled by CMS")
            return
        }
        
        // The foreground and enabled checks run on the caller's thread before launch; the screen
        // ID lookup and recording run later on IO.
        scope.launch {
            try {
                val screenId = getScreenId()
                // With no screen ID, no session is stored either, so a later completion for this
                // item also has no session.
                if (screenId.isBlank()) {
                    Timber.w("Cannot track proof of play: screen ID not configured")
                    return@launch
                }
                
                // Zone plus item id, e.g. zone "z1" and item "42" give "z1_42", so the same item
                // in two zones has two sessions.
                val sessionKey = "${zoneId}_${contentItem.id}"
                
                // Skip if already have an active session for this content
                if (activeSessions.containsKey(sessionKey)) {
                    // A second start before completion is dropped, which keeps the first start
                    // time.
                    return@launch
                }
                
                val now = Instant.now()
                // elapsedRealtime is monotonic and measures the duration, so wall-clock changes
                // don't skew it; the Instant is only the reported timestamp.
                val nowElapsed = SystemClock.elapsedRealtime()
                
                // Store session for completion tracking
                if (activeSessions.putIfAbsent(sessionKey, PlaybackSession(
                    zoneId = zoneId,
                    contentItem = contentItem,
                    startedAt = now,
                    startedAtElapsedMs = nowElapsed
                )) != null) {
                    return@launch
                }
                
                // Create and store the "started" event
                val event = ProofOfPlayEvent(
                    id = UUID.randomUUID().toString(),
                    screenId = screenId,
                    zoneId = zoneId,
                    contentId = contentItem.contentId ?: contentItem.id,
                    contentTitle = contentItem.title,
                    contentUrl = contentItem.url,
                    mimeType = contentItem.mimeType,
                    startedAt = now,
                    endedAt = null,
                    durationSeconds = null,
                    eventType = ProofOfPlayEventType.STARTED
                )
                
                // The session is stored before this call, so if recording throws, the completion
                // can still measure from this start.
                proofOfPlayRepository.recordEvent(event)
                Timber.d("Tracked content started: ${contentItem.title} in zone $zoneId")
                
            } catch (e: Exception) {
                Timber.e(e, "Error tracking content started")
            }
        }
    }
    
    /**
     * Track when content finishes playing (completes or advances to next).
     * Records a "completed" event with duration information.
     * 
     * @param zoneId The zone where content finished
     * @param contentItem The content item that finished
     */
    fun trackContentCompleted(
        zoneId: String,
        contentItem: ZoneContentItem
    ) {
        // Check if we should track (app in foreground and enabled)
        if (!isAppInForeground()) {
            Timber.d("Skipping proof-of-play tracking: app not in foreground")
            return
        }
        
        if (!trackingEnabled.value) {
            Timber.d("Skipping proof-of-play tracking: disabled by CMS")
            return
        }
        
        scope.launch {
            try {
                val screenId = getScreenId()
                if (screenId.isBlank()) {
                    Timber.w("Cannot track proof of play: screen ID not configured")
                    return@launch
                }
                
                val sessionKey = "${zoneId}_${contentItem.id}"
                // remove() uses the session once; a second completion for the same key falls back
                // to the item's duration.
                val session = activeSessions.remove(sessionKey)
                
                // When no session exists, this also becomes the event's startedAt, so start and
                // finish are equal.
                val now = Instant.now()
                val nowElapsed = SystemClock.elapsedRealtime()
                
                // Calculate duration
                val durationSeconds = if (session != null) {
                    val durationMs = nowElapsed - session.startedAtElapsedMs
                    // Rounds up to whole seconds: 1 ms gives 1, 1000 ms gives 1, 1500 ms gives 2;
                    // zero or negative elapsed time gives 0.
                    if (durationMs > 0) ((durationMs + 999) / 1000).toInt() else 0
                } else {
                    // No session found, use content's default duration
                    contentItem.duration
                }
                
                // Create and store the "completed" event
                val event = ProofOfPlayEvent(
                    id = UUID.randomUUID().toString(),
                    screenId = screenId,
                    zoneId = zoneId,
                    contentId = contentItem.contentId ?: contentItem.id,
                    contentTitle = contentItem.title,
                    contentUrl = contentItem.url,
                    mimeType = contentItem.mimeType,
                    startedAt = session?.startedAt ?: now,
                    endedAt = now,
                    durationSeconds = durationSeconds,
                    eventType = ProofOfPlayEventType.COMPLETED
                )
                
                proofOfPlayRepository.recordEvent(event)
                Timber.d("Tracked content completed: ${contentItem.title} in zone $zoneId (${durationSeconds}s)")
                
            } catch (e: Exception) {
                Timber.e(e, "Error tracking content completed")
            }
        }
    }

    /**
     * Track content skipped
     */
    internal suspend fun trackContentSkippedJob(zoneId: String, item: ZoneContentItem) {
      try {
        val screenId = getScreenId()
        if (screenId.isBlank()) {
          Timber.w("Cannot track proof of play: screen ID not configured")
          return
        }

        val sessionKey = "${zoneId}_${item.id}"
        // Without a matching session, the duration is null and the start falls back to now.
        val session = activeSessions.remove(sessionKey)

        val now = Instant.now()
        val durationSeconds = if (session != null) {
          // Elapsed realtime is monotonic, so wall-clock changes do not distort the duration.
          val elapsedMs = SystemClock.elapsedRealtime() - session.startedAtElapsedMs
          // Rounds up to whole seconds, so 1000 ms gives 1 and 1001 ms gives 2. Zero or negative
          // elapsed time gives 0.
          if (elapsedMs <= 0) 0 else ((elapsedMs + 999) / 1000).toInt()
        } else {
          null
        }

        val event = ProofOfPlayEvent(
          id = UUID.randomUUID().toString(),
          screenId = screenId,
          zoneId = zoneId,
          contentId = item.contentId ?: item.id,
          contentTitle = item.title,
          contentUrl = item.url,
          mimeType = item.mimeType,
          startedAt = session?.startedAt ?: now,
          endedAt = now,
          durationSeconds = durationSeconds,
          eventType = ProofOfPlayEventType.SKIPPED
        )

        proofOfPlayRepository.recordEvent(event)
        Timber.d("Tracked content skipped: ${item.title} in zone $zoneId")
      } catch (e: Exception) {
        Timber.e(e, "Error tracking content skipped")
      }
    }

    /**
     * Track content failed
     */
    internal suspend fun trackContentFailedJob(zoneId: String, item: ZoneContentItem) {
      // Failures while tracking are logged here and not rethrown to the caller.
      try {
        val screenId = getScreenId()
        if (screenId.isBlank()) {
          Timber.w("Cannot track proof of play: screen ID not configured")
          return
        }

        val sessionKey = "${zoneId}_${item.id}"
        // Ends any open session for this zone and item, so a later skip for the same item finds no
        // session.
        activeSessions.remove(sessionKey)

        // A failure is recorded as a zero-length event: start and end are both now, and the duration
        // is 0.
        val now = Instant.now()
        val event = ProofOfPlayEvent(
          id = UUID.randomUUID().toString(),
          screenId = screenId,
          zoneId = zoneId,
          contentId = item.contentId ?: item.id,
          contentTitle = item.title,
          contentUrl = item.url,
          mimeType = item.mimeType,
          startedAt = now,
          endedAt = now,
          durationSeconds = 0,
          eventType = ProofOfPlayEventType.FAILED
        )

        proofOfPlayRepository.recordEvent(event)
        Timber.d("Tracked content failed: ${item.title} in zone $zoneId")
      } catch (e: Exception) {
        Timber.e(e, "Error tracking content failed")
      }
    }
}
