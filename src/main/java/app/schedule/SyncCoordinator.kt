package app.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Main orchestrator for synchronization components.
 * 
 * Holds the NTP sync manager used for periodic re-synchronization.
 */
@Singleton
class SyncCoordinator @Inject constructor(
    val ntpSync: NtpSyncManager
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; children run on the main
     * thread unless they switch.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
