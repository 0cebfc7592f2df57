package app.di

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory

import io.brararen.BrararenApplication
import io.brararen.data.local.AppDatabase
import io.brararen.data.local.dao.ErrorLogDao
import io.brararen.data.local.dao.LayoutDao
import io.brararen.data.local.dao.ProofOfPlayEventDao
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneDao
import io.brararen.data.remote.ApiService
import io.brararen.domain.model.AppConfig
import io.brararen.network.api.MultiscreenApi
import io.brararen.network.api.ScreenDisplayApi
import io.brararen.network.api.ScreenStatusApi
import io.brararen.service.ErrorLogCaptureService
import io.brararen.service.HeartbeatWorker
import io.brararen.worker.ProofOfPlaySyncWorker

import retrofit2.Retrofit

import app.network.AuthTokenInterceptor
import app.network.NetworkFactory
import app.network.ResponseHandler
import app.baseurl.DynamicUrlInterceptor
import app.codec.CodecCapabilityProbe
import app.codec.LayoutValidator
import app.playback.ApkCache
import app.playback.AppContextHolder
import app.playback.BrightnessController
import app.playback.ChargingStateMonitor
import app.playback.ContentLayoutMapper
import app.playback.DeviceMetricsCollector
import app.playback.HtmlPackageManager
import app.playback.LocalScreenDisplayLoader
import app.playback.LocationProvider
import app.playback.NetworkStateMonitor
import app.playback.PeriodicSyncService
import app.playback.PlaylistCoordinator
import app.playback.ProofOfPlayTracker
import app.playback.RemoteCommandProcessor
import app.playback.ScheduleGraphMapper
import app.playback.ScreenDisplaySyncService
import app.playback.ScreenStatusManager
import app.playback.ScreenshotCaptureService
import app.playback.UpdateManager
import app.playback.VideoCacheManager
import app.playback.ZonePlayerManager
import app.playback.ZonePlayerPool
import app.server.time.MultiscreenConnectionChecker
import app.server.time.MultiscreenCoordinator
import app.server.time.MultiscreenDataSource
import app.server.time.OverlayManager
import app.server.time.ScheduleCoordinator
import app.server.time.ServerTimeSync
import app.schedule.NtpSyncManager
import app.schedule.PlaylistManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.schedule.SyncBootstrap
import app.schedule.SyncCoordinator
import app.websocket.WebSocketMultiscreenManager
import app.websocket.WebSocketOverlayManager
import app.websocket.WebSocketService
import app.websocket.ScreenSyncManager
import layout.repository.ApiSettingsRepository
import layout.repository.DeviceRegistrationRepository
import layout.repository.LayoutRepositoryImpl
import layout.repository.PlayerSettingsRepository
import layout.repository.ProofOfPlayRepository
import layout.repository.ZoneRepository

/**
 * Each provider property is paired with the SwitchingProvider id passed next to self, and that id
 * picks the object built. Declaration order doesn't follow id order: retrofitProvider is 6 and
 * screenDisplayApiProvider is 5. Several property names don't match their type parameters, so go
 * by the type.
 */
class AppComponentImpl(
    val contextModule: ApplicationContextModule,
) : app.di.AppComponentBase() {

    val self = this

    val authInterceptorProvider: q3.c_2<AuthTokenInterceptor> =
        androidx.compose.animation.c_2.m(self, 0)

    val dynamicUrlInterceptorProvider: q3.c_2<DynamicUrlInterceptor> =
        androidx.compose.animation.c_2.m(self, 1)

    val apiSettingsRepositoryProvider: q3.c_2<ApiSettingsRepository> =
        androidx.compose.animation.c_2.m(self, 2)

    val retrofitProvider: q3.c_2<Retrofit> = androidx.compose.animation.c_2.m(self, 6)

    val screenDisplayApiProvider: q3.c_2<ScreenDisplayApi> =
        androidx.compose.animation.c_2.m(self, 5)

    val deviceRepositoryProvider: q3.c_2<ContentLayoutMapper> =
        androidx.compose.animation.c_2.m(self, 7)

    val appDatabaseProvider: q3.c_2<AppDatabase> = androidx.compose.animation.c_2.m(self, 10)

    val layoutDaoProvider: q3.c_2<LayoutDao> = androidx.compose.animation.c_2.m(self, 9)

    val zoneDaoProvider: q3.c_2<ZoneDao> = androidx.compose.animation.c_2.m(self, 11)

    val zoneContentItemDaoProvider: q3.c_2<ZoneContentItemDao> =
        androidx.compose.animation.c_2.m(self, 12)

    val eventBusProvider: q3.c_2<LayoutValidator> = androidx.compose.animation.c_2.m(self, 13)

    val layoutRepositoryProvider: q3.c_2<LayoutRepositoryImpl> =
        androidx.compose.animation.c_2.m(self, 8)

    val gsonProvider: q3.c_2<Gson> = androidx.compose.animation.c_2.m(self, 15)

    val fileManagerProvider: q3.c_2<LocalScreenDisplayLoader> =
        androidx.compose.animation.c_2.m(self, 14)

    val appConfigProvider: q3.c_2<AppConfig> = androidx.compose.animation.c_2.m(self, 16)

    val ntpSyncProvider: q3.c_2<NtpSyncManager> = androidx.compose.animation.c_2.m(self, 17)

    val settingsStoreProvider: q3.c_2<ScheduleGraphMapper> =
        androidx.compose.animation.c_2.m(self, 18)

    val proofOfPlayEventDaoProvider: q3.c_2<ProofOfPlayEventDao> =
        androidx.compose.animation.c_2.m(self, 21)

    val apiServiceProvider: q3.c_2<ApiService> = androidx.compose.animation.c_2.m(self, 22)

    val sessionStoreProvider: q3.c_2<ResponseHandler> =
        androidx.compose.animation.c_2.m(self, 23)

    val proofOfPlayRepositoryProvider:
            q3.c_2<ProofOfPlayRepository> = androidx.compose.animation.c_2.m(self, 20)

    val screenStatusApiProvider: q3.c_2<ScreenStatusApi> =
        androidx.compose.animation.c_2.m(self, 25)

    val appContextProvider: q3.c_2<Context> = androidx.compose.animation.c_2.m(self, 27)

    val networkMonitorProvider: q3.c_2<DeviceMetricsCollector> =
        androidx.compose.animation.c_2.m(self, 26)

    val localSettingsProvider: q3.c_2<PlayerSettingsRepository> =
        androidx.compose.animation.c_2.m(self, 28)

    val clockProvider: q3.c_2<CodecCapabilityProbe> = androidx.compose.animation.c_2.m(self, 30)

    val screenStatusRepositoryProvider:
            q3.c_2<DeviceRegistrationRepository> = androidx.compose.animation.c_2.m(self, 29)

    val screenInfoProviderProvider: q3.c_2<ScreenshotCaptureService> =
        androidx.compose.animation.c_2.m(self, 32)

    val displayManagerProvider: q3.c_2<RemoteCommandProcessor> =
        androidx.compose.animation.c_2.m(self, 31)

    val playerStatusManagerProvider: q3.c_2<BrightnessController> =
        androidx.compose.animation.c_2.m(self, 33)

    val errorLogDaoProvider: q3.c_2<ErrorLogDao> = androidx.compose.animation.c_2.m(self, 35)

    val errorLogCaptureServiceProvider:
            q3.c_2<ErrorLogCaptureService> = androidx.compose.animation.c_2.m(self, 34)

    /**
     * Starts empty. The first init block below fills it with id 4, and getSource(), id 3, id 24,
     * id 46 and id 53 all read it.
     */
    val playerCoordinatorHolder: q3.a_2<ScreenDisplaySyncService> =
        q3.a_2()
    val apkDownloadManagerProvider: q3.c_2<ApkCache> = androidx.compose.animation.c_2.m(self, 37)

    val updateCheckerProvider: q3.c_2<UpdateManager> = androidx.compose.animation.c_2.m(self, 36)

    val connectionWatcherProvider: q3.c_2<LocationProvider> =
        androidx.compose.animation.c_2.m(self, 38)

    val storageMonitorProvider: q3.c_2<NetworkStateMonitor> =
        androidx.compose.animation.c_2.m(self, 39)

    val screenPlayerManagerProvider: q3.c_2<ScreenStatusManager> =
        androidx.compose.animation.c_2.m(self, 24)

    val playbackManagerProvider: q3.c_2<ProofOfPlayTracker> =
        androidx.compose.animation.c_2.m(self, 19)

    /**
     * Kotlin runs property initializers and init blocks top to bottom. This block sits below every
     * provider that id 4 reads, from screenDisplayApiProvider to playbackManagerProvider. It sits
     * above playerEventManagerProvider, whose id 3 reads this holder.
     */
    init {
        // Completes the cycle through the screen display sync service.
        q3.a_2.a(
            playerCoordinatorHolder,
            q3.b_2.b(SwitchingProvider<ScreenDisplaySyncService>(self, 4))
        )
    }

    val playerEventManagerProvider:
            q3.c_2<PeriodicSyncService> = q3.b_2.b(
        SwitchingProvider<PeriodicSyncService>(
            self,
            3,
        )
    )

    val fileDownloaderProvider: q3.c_2<AppContextHolder> =
        androidx.compose.animation.c_2.m(self, 40)

    val heartbeatWorkerFactory: q3.c_2<Any> = run {
        var provider: q3.c_2<Any> = SwitchingProvider<Any>(
            self,
            41,
        )
        // Caches the factory unless the provider already does so.
        if (provider !is q3.d_2<*> && provider !is q3.b_2<*>) {
            val singleCheck = q3.d_2<Any>()
            singleCheck.b = q3.d_2.c
            singleCheck.a = provider
            provider = singleCheck
        }
        provider
    }

    val proofOfPlaySyncWorkerFactory: q3.c_2<Any> = run {
        var provider: q3.c_2<Any> = SwitchingProvider<Any>(
            self,
            42,
        )
        // Caches the factory unless the provider already does so.
        if (provider !is q3.d_2<*> && provider !is q3.b_2<*>) {
            val singleCheck = q3.d_2<Any>()
            singleCheck.b = q3.d_2.c
            singleCheck.a = provider
            provider = singleCheck
        }
        provider
    }

    val scheduleCalculatorProvider: q3.c_2<SyncCoordinator> =
        androidx.compose.animation.c_2.m(self, 43)

    val deviceRegistrarProvider: q3.c_2<VideoCacheManager> =
        androidx.compose.animation.c_2.m(self, 44)

    val screenshotCapturerProvider: q3.c_2<ChargingStateMonitor> =
        androidx.compose.animation.c_2.m(self, 45)

    /**
     * Starts empty. The last init block fills it with id 46, and id 53 reads it.
     */
    val appStateHolder: q3.a_2<ZonePlayerPool> = q3.a_2()
    val zoneRepositoryProvider: q3.c_2<ZoneRepository> = androidx.compose.animation.c_2.m(self, 47)

    val configStoreProvider: q3.c_2<HtmlPackageManager> =
        androidx.compose.animation.c_2.m(self, 48)

    val webSocketServiceProvider: q3.c_2<WebSocketService> =
        androidx.compose.animation.c_2.m(self, 51)

    val multiscreenHolder: q3.a_2<MultiscreenConnectionChecker> = q3.a_2()
    val overlayManagerProvider: q3.c_2<OverlayManager> = androidx.compose.animation.c_2.m(self, 52)

    val apiProvider: q3.c_2<MultiscreenApi> = androidx.compose.animation.c_2.m(self, 56)

    val repositoryProvider: q3.c_2<MultiscreenDataSource> =
        androidx.compose.animation.c_2.m(self, 55)

    val engineProvider: q3.c_2<ScheduleCoordinator> =
        androidx.compose.animation.c_2.m(self, 57)

    val clockSyncClientProvider: q3.c_2<ServerTimeSync> = androidx.compose.animation.c_2.m(self, 58)

    val multiscreenCoordinatorProvider:
            q3.c_2<MultiscreenCoordinator> = androidx.compose.animation.c_2.m(self, 54)

    val webSocketMultiscreenHolder: q3.a_2<WebSocketMultiscreenManager> =
        q3.a_2()
    val multiscreenOverlayManagerProvider:
            q3.c_2<WebSocketOverlayManager> = androidx.compose.animation.c_2.m(self, 59)

    val zonePlayerHolder: q3.a_2<ZonePlayerManager> = q3.a_2()
    val layoutSyncManagerProvider: q3.c_2<ScreenSyncManager> =
        androidx.compose.animation.c_2.m(self, 60)

    val deviceInfoProviderProvider: q3.c_2<PlaylistCoordinator> =
        androidx.compose.animation.c_2.m(self, 61)

    /**
     * Everything ids 53, 50 and 49 read is declared above this block. That includes the other two
     * holders and appStateHolder, which id 53 reads.
     */
    init {
        // Completes the cycles through the zone player and multiscreen managers.
        q3.a_2.a(zonePlayerHolder, q3.b_2.b(SwitchingProvider<ZonePlayerManager>(self, 53)))
        q3.a_2.a(
            webSocketMultiscreenHolder,
            q3.b_2.b(SwitchingProvider<WebSocketMultiscreenManager>(self, 50))
        )
        q3.a_2.a(
            multiscreenHolder,
            q3.b_2.b(SwitchingProvider<MultiscreenConnectionChecker>(self, 49))
        )
    }

    val playlistSchedulerProvider: q3.c_2<ScheduleCalculator> =
        q3.b_2.b(SwitchingProvider<ScheduleCalculator>(
            self,
            62,
        ))

    val playlistManagerProvider: q3.c_2<PlaylistManager> =
        androidx.compose.animation.c_2.m(self, 63)

    val ntpSyncSchedulerProvider: q3.c_2<SyncBootstrap> =
        androidx.compose.animation.c_2.m(self, 64)

    val timeZoneProviderProvider: q3.c_2<ScheduleRuleMatcher> =
        androidx.compose.animation.c_2.m(self, 65)

    /**
     * Kept last because id 46 reads playlistSchedulerProvider, playlistManagerProvider,
     * ntpSyncSchedulerProvider and timeZoneProviderProvider. Those are assigned just above, after
     * the previous init block.
     */
    init {
        q3.a_2.a(appStateHolder, q3.b_2.b(SwitchingProvider<ZonePlayerPool>(self, 46)))
    }

    /**
     * Assigns each field by calling get(). appStateHolder comes last, and resolving it builds
     * ZonePlayerPool (id 46), which reaches most of the graph.
     */
    override fun injectApplication(BrararenApplication: BrararenApplication) {
        BrararenApplication.authInterceptor = authInterceptorProvider.get()
        BrararenApplication.dynamicUrlInterceptor = dynamicUrlInterceptorProvider.get()
        BrararenApplication.apiSettingsRepository = apiSettingsRepositoryProvider.get()
        BrararenApplication.periodicSyncService = playerEventManagerProvider.get()
        BrararenApplication.appContextHolder = fileDownloaderProvider.get()
        proofOfPlayRepositoryProvider.get()
        // Worker class names alternating with their factory providers.
        val entries = arrayOfNulls<Any>(4)
        // These are literal strings, so renaming or moving HeartbeatWorker or
        // ProofOfPlaySyncWorker won't update them. Each one must still equal its class's fully
        // qualified name.
        entries[0] = "io.brararen.service.HeartbeatWorker"
        entries[1] = heartbeatWorkerFactory
        entries[2] = "io.brararen.worker.ProofOfPlaySyncWorker"
        entries[3] = proofOfPlaySyncWorkerFactory
        e2.d_2.p("io.brararen.service.HeartbeatWorker", heartbeatWorkerFactory)
        e2.d_2.p("io.brararen.worker.ProofOfPlaySyncWorker", proofOfPlaySyncWorkerFactory)
        // The 2 matches the array: four slots hold two name/factory pairs. Adding a worker means
        // two more slots and a higher count.
        val workerFactories = v2.x0_2.j(2, entries, null)
        BrararenApplication.workerFactory = i1.a_2(workerFactories)
        BrararenApplication.ntpSyncManager = ntpSyncProvider.get()
        BrararenApplication.syncCoordinator = scheduleCalculatorProvider.get()
        BrararenApplication.errorLogCaptureService = errorLogCaptureServiceProvider.get()
        BrararenApplication.videoCacheManager = deviceRegistrarProvider.get()
        BrararenApplication.appConfig = appConfigProvider.get()
        BrararenApplication.chargingStateMonitor = screenshotCapturerProvider.get()
        BrararenApplication.networkStateMonitor = storageMonitorProvider.get()
        BrararenApplication.playerSettingsRepository = localSettingsProvider.get()
        BrararenApplication.zonePlayerPool = appStateHolder.get()
    }

    /**
     * Reads the holder that the first init block ties to id 4, so it builds
     * ScreenDisplaySyncService.
     */
    override fun getSource(): ScreenDisplaySyncService = playerCoordinatorHolder.get()

    /**
     * The element type is erased, so at runtime this cast only checks that the value is a Set.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> {
        return v2.y0_2.n as Set<Boolean>
    }

    /**
     * Each call returns a new builder that holds this component.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder {
        return ActivityRetainedBuilder(self)
    }

    override fun serviceComponentBuilder(): ServiceComponentBuilder =
        ServiceBuilder(self)

    /**
     * Builds the binding for one id. Each get() call constructs a new object or asks another
     * provider. Whether callers share an instance depends on how this provider is wrapped where it
     * is created.
     */
    class SwitchingProvider<T>(
        val owner: AppComponentImpl,
        val id: Int
    ) : q3.c_2<T> {
        // T is erased, so every "as T" here is unchecked. If an id and the type declared at its
        // creation site don't match, nothing fails here; a ClassCastException surfaces later at
        // the caller that uses the result as its declared type.
        override fun get(): T {
            return when (id) {
                0 -> {
                    AuthTokenInterceptor() as T
                }

                1 -> {
                    DynamicUrlInterceptor() as T
                }

                2 -> {
                    ApiSettingsRepository(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                // Reads playerCoordinatorHolder, errorLogCaptureServiceProvider and
                // storageMonitorProvider. The last two are declared after the first init block,
                // which is why playerEventManagerProvider is created below that block.
                3 -> {
                    PeriodicSyncService(
                        owner.playerCoordinatorHolder.get(),
                        owner.errorLogCaptureServiceProvider.get(),
                        owner.storageMonitorProvider.get(),
                    ) as T
                }

                // This is one end of the loop 4 → 19 → 24 → 4. ProofOfPlayTracker (19) needs
                // ScreenStatusManager (24), and 24 takes playerCoordinatorHolder, which holds this
                // id.
                4 -> {
                    ScreenDisplaySyncService(
                        owner.screenDisplayApiProvider.get(),
                        owner.deviceRepositoryProvider.get(),
                        owner.layoutRepositoryProvider.get(),
                        owner.fileManagerProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.appConfigProvider.get(),
                        owner.ntpSyncProvider.get(),
                        owner.settingsStoreProvider.get(),
                        owner.playbackManagerProvider.get(),
                        owner.proofOfPlayRepositoryProvider.get(),
                    ) as T
                }

                // Ids 5, 22, 25 and 56 all create their API interfaces from retrofitProvider. They
                // share its base URL, OkHttp client and interceptors.
                5 -> {
                    owner.retrofitProvider.get()
                        .create(ScreenDisplayApi::class.java) as T
                }

                // The trailing slash on the base URL matters, because Retrofit rejects a base URL
                // whose path doesn't end in "/". This uses NetworkFactory.createGson(), not
                // gsonProvider, so the lenient setting of id 15 doesn't apply to API responses
                // here.
                6 -> {
                    NetworkFactory.createRetrofit("https://app.player.example/api/v1/",
                        NetworkFactory.createOkHttpClient(
                            owner.authInterceptorProvider.get(),
                            owner.dynamicUrlInterceptorProvider.get(),
                            false
                        ), NetworkFactory.createGson()) as T
                }

                7 -> {
                    ContentLayoutMapper() as T
                }

                8 -> {
                    LayoutRepositoryImpl(
                        owner.layoutDaoProvider.get(),
                        owner.zoneDaoProvider.get(),
                        owner.zoneContentItemDaoProvider.get(),
                        owner.eventBusProvider.get(),
                    ) as T
                }

                // Ids 9, 11, 12, 21 and 35 take their DAOs from appDatabaseProvider. They share
                // whatever database instance that provider returns.
                9 -> {
                    owner.appDatabaseProvider.get().layoutDao() as T
                }

                // The database file is "adgen_database", and renaming it opens a new, empty
                // database. Room chains the listed migrations: a file at version 5 goes through
                // 5_6 up to 16_17, which is twelve steps to reach 17. If a step is missing and
                // there is no destructive fallback, Room throws IllegalStateException when it
                // opens the file. build() doesn't open the file; migrations run on first access.
                10 -> {
                    Room.databaseBuilder(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        AppDatabase::class.java,
                        "adgen_database",
                    ).addMigrations(
                        *arrayOf<Migration>(
                            AppDatabase.MIGRATION_1_2,
                            AppDatabase.MIGRATION_2_3,
                            AppDatabase.MIGRATION_3_4,
                            AppDatabase.MIGRATION_4_5,
                            AppDatabase.MIGRATION_5_6,
                            AppDatabase.MIGRATION_6_7,
                            AppDatabase.MIGRATION_7_8,
                            AppDatabase.MIGRATION_8_9,
                            AppDatabase.MIGRATION_9_10,
                            AppDatabase.MIGRATION_10_11,
                            AppDatabase.MIGRATION_11_12,
                            AppDatabase.MIGRATION_12_13,
                            AppDatabase.MIGRATION_13_14,
                            AppDatabase.MIGRATION_14_15,
                            AppDatabase.MIGRATION_15_16,
                            AppDatabase.MIGRATION_16_17,
                        )
                    ).build() as T
                }

                11 -> {
                    owner.appDatabaseProvider.get().zoneDao() as T
                }

                12 -> {
                    owner.appDatabaseProvider.get().zoneContentItemDao() as T
                }

                13 -> {
                    LayoutValidator(6) as T
                }

                14 -> {
                    LocalScreenDisplayLoader(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ), owner.gsonProvider.get()
                    ) as T
                }

                // setLenient() lets this Gson parse input that strict JSON rejects, such as
                // unquoted names or single-quoted strings. ids 14, 24, 36 and 51 read this
                // instance.
                15 -> {
                    GsonBuilder().setLenient().create() as T
                }

                16 -> {
                    AppConfig() as T
                }

                17 -> {
                    NtpSyncManager() as T
                }

                18 -> {
                    ScheduleGraphMapper() as T
                }

                19 -> {
                    ProofOfPlayTracker(
                        owner.proofOfPlayRepositoryProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.screenPlayerManagerProvider.get(),
                    ) as T
                }

                20 -> {
                    ProofOfPlayRepository(
                        owner.proofOfPlayEventDaoProvider.get(),
                        owner.apiServiceProvider.get(),
                        owner.sessionStoreProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                    ) as T
                }

                21 -> {
                    owner.appDatabaseProvider.get().proofOfPlayEventDao() as T
                }

                22 -> {
                    owner.retrofitProvider.get().create(ApiService::class.java) as T
                }

                23 -> {
                    ResponseHandler() as T
                }

                // Part of the loop 4 → 19 → 24 → 4. Every other argument is resolved with get(),
                // but playerCoordinatorHolder is passed through q3.b_2.a. That holder is the one
                // tied to id 4.
                24 -> {
                    ScreenStatusManager(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        owner.screenStatusApiProvider.get(),
                        owner.networkMonitorProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.localSettingsProvider.get(),
                        owner.screenStatusRepositoryProvider.get(),
                        owner.displayManagerProvider.get(),
                        owner.playerStatusManagerProvider.get(),
                        owner.errorLogCaptureServiceProvider.get(),
                        q3.b_2.a(owner.playerCoordinatorHolder),
                        owner.updateCheckerProvider.get(),
                        owner.connectionWatcherProvider.get(),
                        owner.gsonProvider.get(),
                        owner.storageMonitorProvider.get(),
                    ) as T
                }

                25 -> {
                    owner.retrofitProvider.get().create(ScreenStatusApi::class.java) as T
                }

                26 -> {
                    DeviceMetricsCollector(owner.appContextProvider.get()) as T
                }

                27 -> {
                    ApplicationContextModule_ProvideContextFactory.provideContext(
                        owner.contextModule
                    ) as T
                }

                28 -> {
                    PlayerSettingsRepository(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                29 -> {
                    DeviceRegistrationRepository(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        owner.apiServiceProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.clockProvider.get(),
                        owner.authInterceptorProvider.get(),
                    ) as T
                }

                30 -> {
                    CodecCapabilityProbe() as T
                }

                31 -> {
                    RemoteCommandProcessor(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        owner.screenStatusApiProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.localSettingsProvider.get(),
                        owner.screenInfoProviderProvider.get(),
                        owner.appConfigProvider.get(),
                        owner.playerStatusManagerProvider.get(),
                    ) as T
                }

                32 -> {
                    ScreenshotCaptureService(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ), owner.apiSettingsRepositoryProvider.get()
                    ) as T
                }

                33 -> {
                    BrightnessController(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                34 -> {
                    ErrorLogCaptureService(
                        owner.errorLogDaoProvider.get(),
                        owner.authInterceptorProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.appConfigProvider.get(),
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                    ) as T
                }

                35 -> {
                    owner.appDatabaseProvider.get().errorLogDao() as T
                }

                36 -> {
                    UpdateManager(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        owner.apkDownloadManagerProvider.get(),
                        owner.gsonProvider.get(),
                    ) as T
                }

                37 -> {
                    ApkCache(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                38 -> {
                    LocationProvider(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                39 -> {
                    NetworkStateMonitor(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                40 -> {
                    AppContextHolder(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                // The dependency is fetched inside a(), so it is resolved each time a worker is
                // created, not when this factory is made. Each a() call returns a new
                // HeartbeatWorker.
                41 -> {
                    object : i1.b_2 {
                        override fun a(
                            appContext: Context,
                            workerParameters: WorkerParameters,
                        ): androidx.work.d_2 {
                            return HeartbeatWorker(
                                appContext,
                                workerParameters,
                                owner.screenPlayerManagerProvider.get(),
                            )
                        }
                    } as T
                }

                // Same pattern as id 41: the repository is fetched when each ProofOfPlaySyncWorker
                // is created.
                42 -> {
                    object : i1.b_2 {
                        override fun a(
                            appContext: Context,
                            workerParameters: WorkerParameters,
                        ): androidx.work.d_2 {
                            return ProofOfPlaySyncWorker(
                                appContext,
                                workerParameters,
                                owner.proofOfPlayRepositoryProvider.get(),
                            )
                        }
                    } as T
                }

                43 -> {
                    SyncCoordinator(owner.ntpSyncProvider.get()) as T
                }

                44 -> {
                    VideoCacheManager(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                45 -> {
                    ChargingStateMonitor(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                // Part of the loop 46 → 49 → 50 → 53 → 46. MultiscreenConnectionChecker needs
                // WebSocketMultiscreenManager, which takes zonePlayerHolder through q3.b_2.a.
                // ZonePlayerManager then reads appStateHolder, which holds this id.
                // webSocketServiceProvider is also passed through q3.b_2.a instead of get().
                46 -> {
                    ZonePlayerPool(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ),
                        owner.zoneRepositoryProvider.get(),
                        owner.deviceRegistrarProvider.get(),
                        owner.configStoreProvider.get(),
                        owner.playbackManagerProvider.get(),
                        owner.multiscreenHolder.get(),
                        owner.ntpSyncProvider.get(),
                        owner.playlistSchedulerProvider.get(),
                        owner.playlistManagerProvider.get(),
                        owner.ntpSyncSchedulerProvider.get(),
                        q3.b_2.a(owner.webSocketServiceProvider),
                        owner.localSettingsProvider.get(),
                        owner.errorLogCaptureServiceProvider.get(),
                        owner.timeZoneProviderProvider.get(),
                        owner.playerCoordinatorHolder.get(),
                        owner.layoutSyncManagerProvider.get(),
                        owner.clockProvider.get(),
                        owner.storageMonitorProvider.get(),
                    ) as T
                }

                47 -> {
                    ZoneRepository(
                        owner.zoneDaoProvider.get(), owner.zoneContentItemDaoProvider.get()
                    ) as T
                }

                48 -> {
                    HtmlPackageManager(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                49 -> {
                    MultiscreenConnectionChecker(
                        owner.webSocketMultiscreenHolder.get(),
                        owner.apiProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                    ) as T
                }

                // zonePlayerHolder is passed through q3.b_2.a, while the other arguments are
                // resolved with get(). Id 53 reads this manager through
                // webSocketMultiscreenHolder.
                50 -> {
                    WebSocketMultiscreenManager(
                        owner.webSocketServiceProvider.get(),
                        owner.overlayManagerProvider.get(),
                        owner.layoutRepositoryProvider.get(),
                        q3.b_2.a(owner.zonePlayerHolder),
                        owner.apiSettingsRepositoryProvider.get(),
                    ) as T
                }

                51 -> {
                    WebSocketService(
                        owner.gsonProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                    ) as T
                }

                52 -> {
                    OverlayManager() as T
                }

                // This calls get() on three holders: appStateHolder (46), multiscreenHolder (49)
                // and webSocketMultiscreenHolder (50). Ids 49 and 50 both lead back here through
                // zonePlayerHolder.
                53 -> {
                    ZonePlayerManager(
                        owner.appStateHolder.get(),
                        owner.multiscreenCoordinatorProvider.get(),
                        owner.playerCoordinatorHolder.get(),
                        owner.multiscreenHolder.get(),
                        owner.overlayManagerProvider.get(),
                        owner.webSocketMultiscreenHolder.get(),
                        owner.multiscreenOverlayManagerProvider.get(),
                        owner.layoutSyncManagerProvider.get(),
                        owner.deviceRegistrarProvider.get(),
                        owner.configStoreProvider.get(),
                        owner.deviceInfoProviderProvider.get(),
                    ) as T
                }

                54 -> {
                    MultiscreenCoordinator(
                        owner.repositoryProvider.get(),
                        owner.engineProvider.get(),
                        owner.clockSyncClientProvider.get(),
                        owner.apiProvider.get(),
                        q3.b_2.a(owner.webSocketServiceProvider),
                    ) as T
                }

                55 -> {
                    MultiscreenDataSource(owner.apiProvider.get()) as T
                }

                56 -> {
                    owner.retrofitProvider.get().create(MultiscreenApi::class.java) as T
                }

                57 -> {
                    ScheduleCoordinator(
                        owner.apiProvider.get(),
                        owner.repositoryProvider.get(),
                    ) as T
                }

                58 -> {
                    ServerTimeSync(
                        owner.apiProvider.get(),
                        owner.repositoryProvider.get(),
                    ) as T
                }

                59 -> {
                    WebSocketOverlayManager(
                        owner.webSocketServiceProvider.get(),
                        owner.webSocketMultiscreenHolder.get(),
                        owner.overlayManagerProvider.get(),
                        owner.layoutRepositoryProvider.get(),
                    ) as T
                }

                // As in id 50, zonePlayerHolder is passed through q3.b_2.a. Ids 46 and 53 both
                // read this manager with get().
                60 -> {
                    ScreenSyncManager(
                        owner.webSocketServiceProvider.get(),
                        owner.apiServiceProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        q3.b_2.a(owner.zonePlayerHolder),
                    ) as T
                }

                61 -> {
                    PlaylistCoordinator() as T
                }

                62 -> {
                    ScheduleCalculator(owner.ntpSyncProvider.get()) as T
                }

                63 -> {
                    owner.playlistSchedulerProvider.get()
                    owner.ntpSyncProvider.get()
                    PlaylistManager() as T
                }

                64 -> {
                    SyncBootstrap(
                        owner.ntpSyncProvider.get(),
                        owner.playlistSchedulerProvider.get(),
                    ) as T
                }

                65 -> {
                    ScheduleRuleMatcher() as T
                }

                else -> throw AssertionError(id)
            }
        }
    }
}
