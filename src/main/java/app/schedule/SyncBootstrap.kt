/*
 * Injected as an app-wide singleton with a sync manager and a schedule calculator, which are
 * constructor parameters only and are not kept as fields.
 */
package app.schedule

import kotlinx.coroutines.flow.MutableStateFlow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * App-scoped bootstrap for synchronization components.
 */
@Singleton
class SyncBootstrap @Inject constructor(
    ntpSync: NtpSyncManager,
    playlistScheduler: ScheduleCalculator
) {

    /**
     * Starts as null and keeps that value until something assigns a new one.
     */
    private val bootstrapState = MutableStateFlow<Any?>(null)
}
