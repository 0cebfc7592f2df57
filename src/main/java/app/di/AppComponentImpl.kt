/*
 * Builds the application's object graph by hand. Each field wraps a SwitchingProvider that has a
 * numeric id, and SwitchingProvider.get picks the constructor for that id and asks the owning
 * component's other providers for the arguments. Nearly every provider is wrapped in DoubleCheck,
 * so each id is built at most once and then shared; the two worker factories use SingleCheck
 * instead. Five DelegateFactory holders close the dependency loops, and their delegates are set in
 * init blocks. The constructor builds no object; objects come into being when injectApplication,
 * getSource or a worker factory first calls get().
 */
package app.di

import android.content.Context

import androidx.hilt.work.HiltWorkerFactory
import androidx.hilt.work.WorkerAssistedFactory
import androidx.work.ListenableWorker

import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet

import dagger.internal.DelegateFactory
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import dagger.internal.SingleCheck
import javax.inject.Provider

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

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
 * Every branch that needs a Context passes this module to
 * ApplicationContextModule_ProvideContextFactory.provideContext, so all of them receive the
 * context this module holds.
 */
class AppComponentImpl(
    val contextModule: ApplicationContextModule,
) : app.di.AppComponentBase() {

    /**
     * Passed to every SwitchingProvider as its owner. Handing out this reference while the
     * constructor still runs works because SwitchingProvider reads the owner's fields only inside
     * get(), and no get() runs before construction ends. An earlier call could meet uninitialized
     * fields or a holder that has no delegate yet.
     */
    val self = this

    /**
     * DoubleCheck memoizes under a lock, so the wrapped id is built at most once per component and
     * every consumer gets that same instance. The order in which these fields are declared does
     * not set the order of construction; ids are built in whatever order get() calls reach them.
     */
    val authInterceptorProvider: Provider<AuthTokenInterceptor> =
        DoubleCheck.provider(SwitchingProvider(self, 0))

    val dynamicUrlInterceptorProvider: Provider<DynamicUrlInterceptor> =
        DoubleCheck.provider(SwitchingProvider(self, 1))

    val apiSettingsRepositoryProvider: Provider<ApiSettingsRepository> =
        DoubleCheck.provider(SwitchingProvider(self, 2))

    /**
     * The Retrofit singleton (id 6). Ids 5, 22, 25 and 56 each create an API interface from it, so
     * all four share one OkHttp client and its two interceptors.
     */
    val retrofitProvider: Provider<Retrofit> = DoubleCheck.provider(SwitchingProvider(self, 6))

    val screenDisplayApiProvider: Provider<ScreenDisplayApi> =
        DoubleCheck.provider(SwitchingProvider(self, 5))

    /**
     * Supplies the ContentLayoutMapper built by id 7, which only ScreenDisplaySyncService
     * receives.
     */
    val deviceRepositoryProvider: Provider<ContentLayoutMapper> =
        DoubleCheck.provider(SwitchingProvider(self, 7))

    /**
     * One AppDatabase for the whole component (id 10). Every DAO provider (ids 9, 11, 12, 21 and
     * 35) reads from this instance, so all DAOs share one Room database object.
     */
    val appDatabaseProvider: Provider<AppDatabase> = DoubleCheck.provider(SwitchingProvider(self, 10))

    val layoutDaoProvider: Provider<LayoutDao> = DoubleCheck.provider(SwitchingProvider(self, 9))

    val zoneDaoProvider: Provider<ZoneDao> = DoubleCheck.provider(SwitchingProvider(self, 11))

    val zoneContentItemDaoProvider: Provider<ZoneContentItemDao> =
        DoubleCheck.provider(SwitchingProvider(self, 12))

    /**
     * Supplies the LayoutValidator from id 13, which only LayoutRepositoryImpl (id 8) receives.
     */
    val eventBusProvider: Provider<LayoutValidator> = DoubleCheck.provider(SwitchingProvider(self, 13))

    val layoutRepositoryProvider: Provider<LayoutRepositoryImpl> =
        DoubleCheck.provider(SwitchingProvider(self, 8))

    /**
     * The Gson from id 15 goes to LocalScreenDisplayLoader, ScreenStatusManager, UpdateManager and
     * WebSocketService. Retrofit does not use it; it takes its own Gson from
     * NetworkFactory.createGson().
     */
    val gsonProvider: Provider<Gson> = DoubleCheck.provider(SwitchingProvider(self, 15))

    val fileManagerProvider: Provider<LocalScreenDisplayLoader> =
        DoubleCheck.provider(SwitchingProvider(self, 14))

    /**
     * One AppConfig instance is shared by ScreenDisplaySyncService, RemoteCommandProcessor,
     * ErrorLogCaptureService and the application.
     */
    val appConfigProvider: Provider<AppConfig> = DoubleCheck.provider(SwitchingProvider(self, 16))

    /**
     * Ids 4, 43, 46, 55, 62, 63 and 64 and the application all receive this same NtpSyncManager
     * instance.
     */
    val ntpSyncProvider: Provider<NtpSyncManager> = DoubleCheck.provider(SwitchingProvider(self, 17))

    val settingsStoreProvider: Provider<ScheduleGraphMapper> =
        DoubleCheck.provider(SwitchingProvider(self, 18))

    val proofOfPlayEventDaoProvider: Provider<ProofOfPlayEventDao> =
        DoubleCheck.provider(SwitchingProvider(self, 21))

    val apiServiceProvider: Provider<ApiService> = DoubleCheck.provider(SwitchingProvider(self, 22))

    /**
     * Supplies the ResponseHandler from id 23; only ProofOfPlayRepository takes it.
     */
    val sessionStoreProvider: Provider<ResponseHandler> =
        DoubleCheck.provider(SwitchingProvider(self, 23))

    val proofOfPlayRepositoryProvider:
            Provider<ProofOfPlayRepository> = DoubleCheck.provider(SwitchingProvider(self, 20))

    val screenStatusApiProvider: Provider<ScreenStatusApi> =
        DoubleCheck.provider(SwitchingProvider(self, 25))

    /**
     * A second route to the application Context, cached under id 27. Only DeviceMetricsCollector
     * (id 26) takes its Context from this provider; the other branches call provideContext
     * directly. Both routes yield the module's context.
     */
    val appContextProvider: Provider<Context> = DoubleCheck.provider(SwitchingProvider(self, 27))

    val networkMonitorProvider: Provider<DeviceMetricsCollector> =
        DoubleCheck.provider(SwitchingProvider(self, 26))

    val localSettingsProvider: Provider<PlayerSettingsRepository> =
        DoubleCheck.provider(SwitchingProvider(self, 28))

    /**
     * The CodecCapabilityProbe from id 30 is shared by DeviceRegistrationRepository and
     * ZonePlayerPool.
     */
    val clockProvider: Provider<CodecCapabilityProbe> = DoubleCheck.provider(SwitchingProvider(self, 30))

    val screenStatusRepositoryProvider:
            Provider<DeviceRegistrationRepository> = DoubleCheck.provider(SwitchingProvider(self, 29))

    val screenInfoProviderProvider: Provider<ScreenshotCaptureService> =
        DoubleCheck.provider(SwitchingProvider(self, 32))

    val displayManagerProvider: Provider<RemoteCommandProcessor> =
        DoubleCheck.provider(SwitchingProvider(self, 31))

    /**
     * The BrightnessController from id 33 is shared by ScreenStatusManager and
     * RemoteCommandProcessor.
     */
    val playerStatusManagerProvider: Provider<BrightnessController> =
        DoubleCheck.provider(SwitchingProvider(self, 33))

    val errorLogDaoProvider: Provider<ErrorLogDao> = DoubleCheck.provider(SwitchingProvider(self, 35))

    /**
     * Ids 3, 24 and 46 and the application all receive this one ErrorLogCaptureService.
     */
    val errorLogCaptureServiceProvider:
            Provider<ErrorLogCaptureService> = DoubleCheck.provider(SwitchingProvider(self, 34))

    /**
     * Holder for the ScreenDisplaySyncService provider (id 4). It starts without a delegate, so
     * ids 3, 24, 46 and 53 and getSource can refer to it before id 4 exists; the first init block
     * then gives it its delegate. DelegateFactory accepts a delegate only once, and calling get()
     * before one is set throws IllegalStateException.
     */
    val playerCoordinatorHolder: DelegateFactory<ScreenDisplaySyncService> =
        DelegateFactory()
    val apkDownloadManagerProvider: Provider<ApkCache> = DoubleCheck.provider(SwitchingProvider(self, 37))

    /**
     * The UpdateManager from id 36, which needs the ApkCache above; only ScreenStatusManager
     * receives it.
     */
    val updateCheckerProvider: Provider<UpdateManager> = DoubleCheck.provider(SwitchingProvider(self, 36))

    val connectionWatcherProvider: Provider<LocationProvider> =
        DoubleCheck.provider(SwitchingProvider(self, 38))

    val storageMonitorProvider: Provider<NetworkStateMonitor> =
        DoubleCheck.provider(SwitchingProvider(self, 39))

    /**
     * The ScreenStatusManager from id 24 can be built first either through id 19 or through the
     * HeartbeatWorker factory. In both cases it receives only a Lazy of id 4, so building it never
     * builds id 4.
     */
    val screenPlayerManagerProvider: Provider<ScreenStatusManager> =
        DoubleCheck.provider(SwitchingProvider(self, 24))

    /**
     * The ProofOfPlayTracker from id 19 is requested by id 4 and by id 46.
     */
    val playbackManagerProvider: Provider<ProofOfPlayTracker> =
        DoubleCheck.provider(SwitchingProvider(self, 19))

    init {
        // Completes the cycle through the screen display sync service.
        DelegateFactory.setDelegate(
            playerCoordinatorHolder,
            DoubleCheck.provider(SwitchingProvider<ScreenDisplaySyncService>(self, 4))
        )
    }

    /**
     * The PeriodicSyncService from id 3. Its first get() pulls in id 4 through
     * playerCoordinatorHolder, and through id 4 it pulls in ids 19 and 24. The call in
     * injectApplication that reaches it therefore builds most of the display graph.
     */
    val playerEventManagerProvider:
            Provider<PeriodicSyncService> = DoubleCheck.provider(
        SwitchingProvider<PeriodicSyncService>(
            self,
            3,
        )
    )

    val fileDownloaderProvider: Provider<AppContextHolder> =
        DoubleCheck.provider(SwitchingProvider(self, 40))

    /**
     * The HeartbeatWorker factory (id 41). It is typed as Provider<Any> so injectApplication can
     * store it in an untyped array and later cast it to the map's value type. SingleCheck caches
     * without a lock, so two threads racing on the first get() may each build a factory object.
     */
    val heartbeatWorkerFactory: Provider<Any> = run {
        val provider: Provider<Any> = SwitchingProvider<Any>(
            self,
            41,
        )
        // Caches the factory unless the provider already does so.
        SingleCheck.provider(provider)
    }

    /**
     * The ProofOfPlaySyncWorker factory (id 42), set up the same way as the heartbeat factory.
     */
    val proofOfPlaySyncWorkerFactory: Provider<Any> = run {
        val provider: Provider<Any> = SwitchingProvider<Any>(
            self,
            42,
        )
        // Caches the factory unless the provider already does so.
        SingleCheck.provider(provider)
    }

    val scheduleCalculatorProvider: Provider<SyncCoordinator> =
        DoubleCheck.provider(SwitchingProvider(self, 43))

    /**
     * The VideoCacheManager from id 44 is shared by ids 46 and 53 and the application.
     */
    val deviceRegistrarProvider: Provider<VideoCacheManager> =
        DoubleCheck.provider(SwitchingProvider(self, 44))

    val screenshotCapturerProvider: Provider<ChargingStateMonitor> =
        DoubleCheck.provider(SwitchingProvider(self, 45))

    /**
     * Holder for the ZonePlayerPool provider (id 46). The last init block sets its delegate. Id 53
     * reads it with get(), and injectApplication reads it as its final step.
     */
    val appStateHolder: DelegateFactory<ZonePlayerPool> = DelegateFactory()
    /**
     * The ZoneRepository from id 47 is built from the same zone DAOs that LayoutRepositoryImpl
     * uses.
     */
    val zoneRepositoryProvider: Provider<ZoneRepository> = DoubleCheck.provider(SwitchingProvider(self, 47))

    val configStoreProvider: Provider<HtmlPackageManager> =
        DoubleCheck.provider(SwitchingProvider(self, 48))

    /**
     * The WebSocketService from id 51. Ids 50, 59 and 60 receive it with get(), and ids 46 and 54
     * receive it through Lazy handles, so all of them hold one instance.
     */
    val webSocketServiceProvider: Provider<WebSocketService> =
        DoubleCheck.provider(SwitchingProvider(self, 51))

    /**
     * Holder for the MultiscreenConnectionChecker provider (id 49); ids 46 and 53 read it with
     * get().
     */
    val multiscreenHolder: DelegateFactory<MultiscreenConnectionChecker> = DelegateFactory()
    /**
     * The OverlayManager from id 52 is shared by ids 50, 53 and 59.
     */
    val overlayManagerProvider: Provider<OverlayManager> = DoubleCheck.provider(SwitchingProvider(self, 52))

    /**
     * The MultiscreenApi proxy from id 56 is shared by ids 49, 54, 55, 57 and 58.
     */
    val apiProvider: Provider<MultiscreenApi> = DoubleCheck.provider(SwitchingProvider(self, 56))

    /**
     * The MultiscreenDataSource from id 55 is passed to MultiscreenCoordinator,
     * ScheduleCoordinator and ServerTimeSync.
     */
    val repositoryProvider: Provider<MultiscreenDataSource> =
        DoubleCheck.provider(SwitchingProvider(self, 55))

    val engineProvider: Provider<ScheduleCoordinator> =
        DoubleCheck.provider(SwitchingProvider(self, 57))

    val clockSyncClientProvider: Provider<ServerTimeSync> = DoubleCheck.provider(SwitchingProvider(self, 58))

    val multiscreenCoordinatorProvider:
            Provider<MultiscreenCoordinator> = DoubleCheck.provider(SwitchingProvider(self, 54))

    /**
     * Holder for the WebSocketMultiscreenManager provider (id 50); ids 49, 53 and 59 read it with
     * get().
     */
    val webSocketMultiscreenHolder: DelegateFactory<WebSocketMultiscreenManager> =
        DelegateFactory()
    val multiscreenOverlayManagerProvider:
            Provider<WebSocketOverlayManager> = DoubleCheck.provider(SwitchingProvider(self, 59))

    /**
     * Holder for the ZonePlayerManager provider (id 53). Ids 50 and 60 read it only through
     * DoubleCheck.lazy, so ZonePlayerManager is built when one of those Lazy handles is first
     * read, not while the graph is assembled. Both handles wrap the same DoubleCheck, so they
     * yield one instance.
     */
    val zonePlayerHolder: DelegateFactory<ZonePlayerManager> = DelegateFactory()
    /**
     * The ScreenSyncManager from id 60 is read with get() by ids 46 and 53.
     */
    val layoutSyncManagerProvider: Provider<ScreenSyncManager> =
        DoubleCheck.provider(SwitchingProvider(self, 60))

    /**
     * The PlaylistCoordinator from id 61 goes only to ZonePlayerManager.
     */
    val deviceInfoProviderProvider: Provider<PlaylistCoordinator> =
        DoubleCheck.provider(SwitchingProvider(self, 61))

    init {
        // Completes the cycles through the zone player and multiscreen managers.
        DelegateFactory.setDelegate(zonePlayerHolder, DoubleCheck.provider(SwitchingProvider<ZonePlayerManager>(self, 53)))
        // Each holder takes exactly one delegate, because a second setDelegate on the same holder
        // throws. A new provider that joins one of these loops must reuse the holders rather than
        // set them again.
        DelegateFactory.setDelegate(
            webSocketMultiscreenHolder,
            DoubleCheck.provider(SwitchingProvider<WebSocketMultiscreenManager>(self, 50))
        )
        DelegateFactory.setDelegate(
            multiscreenHolder,
            DoubleCheck.provider(SwitchingProvider<MultiscreenConnectionChecker>(self, 49))
        )
    }

    /**
     * The ScheduleCalculator from id 62 is shared by ids 46, 63 and 64.
     */
    val playlistSchedulerProvider: Provider<ScheduleCalculator> =
        DoubleCheck.provider(SwitchingProvider<ScheduleCalculator>(
            self,
            62,
        ))

    val playlistManagerProvider: Provider<PlaylistManager> =
        DoubleCheck.provider(SwitchingProvider(self, 63))

    val ntpSyncSchedulerProvider: Provider<SyncBootstrap> =
        DoubleCheck.provider(SwitchingProvider(self, 64))

    val timeZoneProviderProvider: Provider<ScheduleRuleMatcher> =
        DoubleCheck.provider(SwitchingProvider(self, 65))

    /**
     * This holder gets its delegate last, but only its position puts it here. Because no get()
     * runs during construction, what matters is that every setDelegate has run before the first
     * get().
     */
    init {
        DelegateFactory.setDelegate(appStateHolder, DoubleCheck.provider(SwitchingProvider<ZonePlayerPool>(self, 46)))
    }

    /**
     * Fills the application's fields with the cached singletons, so each value here is the same
     * instance that other consumers receive. The order of the get() calls decides which objects
     * are built first. Reaching playerEventManagerProvider builds ids 3, 4, 19 and 24 with their
     * dependencies, and the final appStateHolder.get() builds the ZonePlayerPool loop.
     */
    override fun injectApplication(BrararenApplication: BrararenApplication) {
        BrararenApplication.authInterceptor = authInterceptorProvider.get()
        BrararenApplication.dynamicUrlInterceptor = dynamicUrlInterceptorProvider.get()
        BrararenApplication.apiSettingsRepository = apiSettingsRepositoryProvider.get()
        BrararenApplication.periodicSyncService = playerEventManagerProvider.get()
        BrararenApplication.appContextHolder = fileDownloaderProvider.get()
        // Id 4, reached through id 3 on the line above, has already requested this repository, so
        // this get() returns the cached instance; its result is not assigned.
        proofOfPlayRepositoryProvider.get()
        // Worker class names alternating with their factory providers.
        val entries = arrayOfNulls<Any>(4)
        // Each key must equal the worker's fully qualified class name, because HiltWorkerFactory
        // looks a factory up by the class name WorkManager passes in. A renamed or moved worker
        // class would no longer find its factory.
        entries[0] = "io.brararen.service.HeartbeatWorker"
        entries[1] = heartbeatWorkerFactory
        entries[2] = "io.brararen.worker.ProofOfPlaySyncWorker"
        entries[3] = proofOfPlaySyncWorkerFactory
        // If a factory field is null, checkNotNull throws NullPointerException with the worker's
        // class name as the message.
        Preconditions.checkNotNull(heartbeatWorkerFactory, "io.brararen.service.HeartbeatWorker")
        Preconditions.checkNotNull(proofOfPlaySyncWorkerFactory, "io.brararen.worker.ProofOfPlaySyncWorker")
        // A repeated key would make ImmutableMap.of throw IllegalArgumentException. The casts are
        // unchecked; they hold because ids 41 and 42 return WorkerAssistedFactory objects.
        val workerFactories = ImmutableMap.of(
            entries[0] as String, entries[1] as Provider<WorkerAssistedFactory<out ListenableWorker>>,
            entries[2] as String, entries[3] as Provider<WorkerAssistedFactory<out ListenableWorker>>
        )
        // The application gets one HiltWorkerFactory built from this map. A worker class name that
        // is not in the map gets no worker from this factory.
        BrararenApplication.workerFactory = HiltWorkerFactory(workerFactories)
        BrararenApplication.ntpSyncManager = ntpSyncProvider.get()
        BrararenApplication.syncCoordinator = scheduleCalculatorProvider.get()
        BrararenApplication.errorLogCaptureService = errorLogCaptureServiceProvider.get()
        BrararenApplication.videoCacheManager = deviceRegistrarProvider.get()
        BrararenApplication.appConfig = appConfigProvider.get()
        BrararenApplication.chargingStateMonitor = screenshotCapturerProvider.get()
        BrararenApplication.networkStateMonitor = storageMonitorProvider.get()
        BrararenApplication.playerSettingsRepository = localSettingsProvider.get()
        // This get() builds id 46, and through multiscreenHolder it also builds ids 49 and 50. Id
        // 53 stays unbuilt behind the Lazy handles in ids 50 and 60.
        BrararenApplication.zonePlayerPool = appStateHolder.get()
    }

    /**
     * Returns the ScreenDisplaySyncService from id 4, the same instance given to ids 3, 46 and 53.
     */
    override fun getSource(): ScreenDisplaySyncService = playerCoordinatorHolder.get()

    /**
     * Always returns an empty set.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> {
        return ImmutableSet.of<Boolean>()
    }

    /**
     * Each call returns a new ActivityRetainedBuilder that holds this component.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder {
        return ActivityRetainedBuilder(self)
    }

    /**
     * Each call returns a new ServiceBuilder that holds this component.
     */
    override fun serviceComponentBuilder(): ServiceComponentBuilder =
        ServiceBuilder(self)

    /**
     * Maps an integer id to one way of building an object. Each id from 0 through 65 is wrapped by
     * exactly one field or holder delegate, so the id is the only link between a field and its
     * branch. A new binding needs an unused id, a branch in get() and one provider that wraps it.
     */
    class SwitchingProvider<T>(
        val owner: AppComponentImpl,
        val id: Int
    ) : Provider<T> {
        // Builds a new object on every call; the DoubleCheck or SingleCheck around this provider
        // does the caching. The cast to T is unchecked because of erasure, so pairing an id with
        // the wrong type argument fails with ClassCastException only where the caller uses the
        // result.
        override fun get(): T {
            // The ids do not follow the order of field declarations; id 6 is declared before id 5,
            // for example. Holder ids are wired in the init blocks.
            return when (id) {
                0 -> {
                    AuthTokenInterceptor() as T
                }

                1 -> {
                    DynamicUrlInterceptor() as T
                }

                // Like every branch that needs a Context here, except id 26, this one calls
                // provideContext on the owner's module instead of going through id 27.
                2 -> {
                    ApiSettingsRepository(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        )
                    ) as T
                }

                // Reads playerCoordinatorHolder, so the first init block must already have run. If
                // id 4 does not exist yet, this builds it.
                3 -> {
                    PeriodicSyncService(
                        owner.playerCoordinatorHolder.get(),
                        owner.errorLogCaptureServiceProvider.get(),
                        owner.storageMonitorProvider.get(),
                    ) as T
                }

                // Needs id 19, which in turn needs id 24. Id 24 takes only a Lazy of this service,
                // so the chain of constructors ends there and this constructor can finish.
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

                // Creates a ScreenDisplayApi proxy on the shared Retrofit; ids 22, 25 and 56 do
                // the same for their interfaces.
                5 -> {
                    owner.retrofitProvider.get()
                        .create(ScreenDisplayApi::class.java) as T
                }

                // Puts the cached auth and dynamic-URL interceptors into an OkHttp client, and
                // uses NetworkFactory's own Gson rather than the one from id 15.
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

                // All three DAOs come from one AppDatabase, so asking for this repository first
                // also builds the database object.
                8 -> {
                    LayoutRepositoryImpl(
                        owner.layoutDaoProvider.get(),
                        owner.zoneDaoProvider.get(),
                        owner.zoneContentItemDaoProvider.get(),
                        owner.eventBusProvider.get(),
                    ) as T
                }

                9 -> {
                    owner.appDatabaseProvider.get().layoutDao() as T
                }

                // The migrations listed here cover every single step from version 1 to 17. To
                // reach version 17, a database at version 9, for example, runs MIGRATION_9_10
                // through MIGRATION_16_17, which is seven steps in order. A new schema version
                // needs its migration added to this list; when no migration path exists, Room
                // throws as the database opens.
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

                // Receives the Context and the shared Gson from id 15.
                14 -> {
                    LocalScreenDisplayLoader(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                            owner.contextModule
                        ), owner.gsonProvider.get()
                    ) as T
                }

                // Lenient parsing accepts JSON that strict Gson rejects. With LONG_OR_DOUBLE, a
                // number read into an untyped Object or Map value becomes a Long when it is whole
                // and a Double otherwise. For example, 42 yields Long 42 and 4.5 yields Double
                // 4.5, where the default policy would give Double 42.0.
                15 -> {
                    GsonBuilder().setLenient().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create() as T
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

                // Asks for id 24, which leads back to id 4 only through a Lazy.
                19 -> {
                    ProofOfPlayTracker(
                        owner.proofOfPlayRepositoryProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        owner.screenPlayerManagerProvider.get(),
                    ) as T
                }

                // Id 4, id 19, the ProofOfPlaySyncWorker factory and injectApplication all request
                // this repository and all receive the one cached instance.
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
                // but playerCoordinatorHolder is passed through DoubleCheck.lazy. That holder is the one
                // tied to id 4.
                24 -> {
                    // ScreenStatusManager's constructor must not read the Lazy argument. Doing so
                    // would run this branch again before its first run ends, both while id 4 is
                    // being built and when id 24 is built first.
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
                        DoubleCheck.lazy(owner.playerCoordinatorHolder),
                        owner.updateCheckerProvider.get(),
                        owner.connectionWatcherProvider.get(),
                        owner.gsonProvider.get(),
                        owner.storageMonitorProvider.get(),
                    ) as T
                }

                25 -> {
                    owner.retrofitProvider.get().create(ScreenStatusApi::class.java) as T
                }

                // Takes its Context from id 27; this is the only branch that uses that provider.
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

                // Receives the same AuthTokenInterceptor instance that sits in the OkHttp client
                // of id 6, so both use one interceptor object.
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

                // Shares PlayerSettingsRepository, BrightnessController and ScreenStatusApi with
                // ScreenStatusManager.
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

                // Also receives the shared AuthTokenInterceptor, AppConfig and settings
                // repository.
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

                // Building this also builds ApkCache (id 37) on its first request.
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

                // The anonymous factory is cached, but each create() call returns a new
                // HeartbeatWorker. The worker receives the cached ScreenStatusManager, fetched
                // when create() runs, so the first worker may cause id 24 and its dependencies to
                // be built.
                41 -> {
                    object : WorkerAssistedFactory<ListenableWorker> {
                        override fun create(
                            appContext: Context,
                            workerParameters: WorkerParameters,
                        ): ListenableWorker {
                            return HeartbeatWorker(
                                appContext,
                                workerParameters,
                                owner.screenPlayerManagerProvider.get(),
                            )
                        }
                    } as T
                }

                // Each create() call returns a new worker that holds the cached
                // ProofOfPlayRepository (id 20).
                42 -> {
                    object : WorkerAssistedFactory<ListenableWorker> {
                        override fun create(
                            appContext: Context,
                            workerParameters: WorkerParameters,
                        ): ListenableWorker {
                            return ProofOfPlaySyncWorker(
                                appContext,
                                workerParameters,
                                owner.proofOfPlayRepositoryProvider.get(),
                            )
                        }
                    } as T
                }

                // Depends only on the shared NtpSyncManager.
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
                // WebSocketMultiscreenManager, which takes zonePlayerHolder through DoubleCheck.lazy.
                // ZonePlayerManager then reads appStateHolder, which holds this id.
                // webSocketServiceProvider is also passed through DoubleCheck.lazy instead of get().
                46 -> {
                    // Through multiscreenHolder, this branch builds ids 49 and 50, and through
                    // layoutSyncManagerProvider it builds id 60. It builds id 4 if that does not
                    // exist yet. None of these branches reads zonePlayerHolder with get(), so id
                    // 53 is not built while this constructor runs.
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
                        DoubleCheck.lazy(owner.webSocketServiceProvider),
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

                // Reads webSocketMultiscreenHolder, so that holder must already have its delegate.
                49 -> {
                    MultiscreenConnectionChecker(
                        owner.webSocketMultiscreenHolder.get(),
                        owner.apiProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                    ) as T
                }

                // zonePlayerHolder is passed through DoubleCheck.lazy, while the other arguments are
                // resolved with get(). Id 53 reads this manager through
                // webSocketMultiscreenHolder.
                50 -> {
                    WebSocketMultiscreenManager(
                        owner.webSocketServiceProvider.get(),
                        owner.overlayManagerProvider.get(),
                        owner.layoutRepositoryProvider.get(),
                        DoubleCheck.lazy(owner.zonePlayerHolder),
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

                // Reached only through the Lazy handles in ids 50 and 60. Reading one of those
                // handles while id 46 is still being built would call appStateHolder.get() and
                // start id 46 again.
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

                // Takes WebSocketService as a Lazy, so building this coordinator does not by
                // itself build id 51. Its data source, schedule coordinator and time sync all
                // share the one MultiscreenApi.
                54 -> {
                    MultiscreenCoordinator(
                        owner.repositoryProvider.get(),
                        owner.engineProvider.get(),
                        owner.clockSyncClientProvider.get(),
                        owner.apiProvider.get(),
                        DoubleCheck.lazy(owner.webSocketServiceProvider),
                    ) as T
                }

                55 -> {
                    MultiscreenDataSource(owner.apiProvider.get(), owner.ntpSyncProvider.get()) as T
                }

                // Creates the MultiscreenApi proxy on the same Retrofit as ids 5, 22 and 25.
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

                // Shares WebSocketService, WebSocketMultiscreenManager, OverlayManager and
                // LayoutRepositoryImpl with ids 50 and 53.
                59 -> {
                    WebSocketOverlayManager(
                        owner.webSocketServiceProvider.get(),
                        owner.webSocketMultiscreenHolder.get(),
                        owner.overlayManagerProvider.get(),
                        owner.layoutRepositoryProvider.get(),
                    ) as T
                }

                // As in id 50, zonePlayerHolder is passed through DoubleCheck.lazy. Ids 46 and 53 both
                // read this manager with get().
                60 -> {
                    ScreenSyncManager(
                        owner.webSocketServiceProvider.get(),
                        owner.apiServiceProvider.get(),
                        owner.apiSettingsRepositoryProvider.get(),
                        DoubleCheck.lazy(owner.zonePlayerHolder),
                    ) as T
                }

                61 -> {
                    PlaylistCoordinator() as T
                }

                62 -> {
                    ScheduleCalculator(owner.ntpSyncProvider.get()) as T
                }

                // The results of the two get() calls are not passed on. They make sure ids 62 and
                // 17 exist before PlaylistManager, which takes no arguments, is created.
                63 -> {
                    owner.playlistSchedulerProvider.get()
                    owner.ntpSyncProvider.get()
                    PlaylistManager() as T
                }

                // Receives the same NtpSyncManager and ScheduleCalculator instances as
                // ZonePlayerPool.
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
