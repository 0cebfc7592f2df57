package io.brararen

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import app.baseurl.DynamicUrlInterceptor
import app.di.BaseApplication
import app.network.AuthTokenInterceptor
import app.playback.AppContextHolder
import app.playback.ChargingStateMonitor
import app.playback.NetworkStateMonitor
import app.playback.PeriodicSyncService
import app.playback.VideoCacheManager
import app.playback.ZonePlayerPool
import app.schedule.NtpSyncManager
import app.schedule.PeriodicResyncJob
import app.schedule.SyncCoordinator
import dagger.hilt.android.HiltAndroidApp
import io.brararen.domain.model.AppConfig
import io.brararen.service.ErrorLogCaptureService
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import layout.repository.PlayerSettingsRepository
import timber.log.Timber

/**
 * The application: the DI graph injects it before onCreate (BaseApplication), WorkManager takes its
 * worker factory, and at process start it points the network interceptors at the stored settings
 * and then starts the periodic content sync; it sets the clock from NTP and keeps it re-synced, and
 * passes memory pressure on to the zone player pool. The charging and network monitors it is given
 * register themselves as they are built; on power the charging monitor schedules the periodic
 * WorkManager work.
 */
@HiltAndroidApp
class BrararenApplication : BaseApplication(), Configuration.Provider {
    @Inject lateinit var authInterceptor: AuthTokenInterceptor
    @Inject lateinit var dynamicUrlInterceptor: DynamicUrlInterceptor
    @Inject lateinit var apiSettingsRepository: ApiSettingsRepository
    @Inject lateinit var periodicSyncService: PeriodicSyncService
    @Inject lateinit var appContextHolder: AppContextHolder
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var ntpSyncManager: NtpSyncManager
    @Inject lateinit var syncCoordinator: SyncCoordinator
    @Inject lateinit var errorLogCaptureService: ErrorLogCaptureService
    @Inject lateinit var videoCacheManager: VideoCacheManager
    @Inject lateinit var appConfig: AppConfig
    @Inject lateinit var chargingStateMonitor: ChargingStateMonitor
    @Inject lateinit var networkStateMonitor: NetworkStateMonitor
    @Inject lateinit var playerSettingsRepository: PlayerSettingsRepository
    @Inject lateinit var zonePlayerPool: ZonePlayerPool

    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }

        // Every CMS request goes to the stored base URL with the stored bearer token (a token still
        // in the plain store is moved to encrypted storage first). The periodic sync starts once the
        // interceptors hold the stored settings, so its first poll goes there too.
        applicationScope.launch {
            apiSettingsRepository.migrateTokenIfNeeded()
            apiSettingsRepository.apiSettings.collectIndexed { index, settings ->
                dynamicUrlInterceptor.setBaseUrl(settings.baseUrl)
                authInterceptor.setAuthToken(settings.bearerToken)
                if (index == 0) periodicSyncService.startPeriodicSync()
            }
        }
        // The clock takes its offset from NTP at start; the re-sync job keeps it fresh from then on.
        applicationScope.launch {
            ntpSyncManager.syncTime()
            PeriodicResyncJob(60_000L, syncCoordinator).run()
        }
    }

    // Under memory pressure the zone players release their idle preload and outgoing players.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        zonePlayerPool.handleMemoryPressure()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        zonePlayerPool.handleMemoryPressure()
    }

    // The process's end where it is emulated (Robolectric, the host here; a device never calls it):
    // the start's loops end with it.
    override fun onTerminate() {
        applicationScope.cancel()
        super.onTerminate()
    }
}
