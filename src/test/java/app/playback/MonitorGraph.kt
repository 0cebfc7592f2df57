package app.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.baseurl.DynamicUrlInterceptor
import app.codec.CodecCapabilityProbe
import app.codec.LayoutValidator
import app.network.AuthTokenInterceptor
import app.network.NetworkFactory
import app.network.ResponseHandler
import app.schedule.NtpSyncManager
import com.google.gson.GsonBuilder
import io.brararen.data.local.AppDatabase
import io.brararen.data.remote.ApiService
import io.brararen.domain.model.AppConfig
import io.brararen.network.api.ScreenDisplayApi
import io.brararen.network.api.ScreenStatusApi
import io.brararen.service.ErrorLogCaptureService
import io.brararen.service.HeartbeatWorker
import io.brararen.worker.ProofOfPlaySyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.DeviceRegistrationRepository
import layout.repository.LayoutRepositoryImpl
import layout.repository.PlayerSettingsRepository
import layout.repository.ProofOfPlayRepository
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The monitoring side of the program joined as AppComponentImpl joins it (ids 4, 19-40), against
 * the stand-in server, with screen 7 paired.
 */
class MonitorGraph(val server: StandInServer) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val token: String

    init {
        // Robolectric's default network gets the INTERNET capability a connected device has
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    val gson = GsonBuilder().setLenient().create()
    val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    val authInterceptor = AuthTokenInterceptor()
    private val retrofit = NetworkFactory.createRetrofit(
        server.cmsBaseUrl,
        NetworkFactory.createOkHttpClient(authInterceptor, DynamicUrlInterceptor(), false),
        NetworkFactory.createGson()
    )
    val apiService: ApiService = retrofit.create(ApiService::class.java)
    val screenStatusApi: ScreenStatusApi = retrofit.create(ScreenStatusApi::class.java)
    val apiSettings = ApiSettingsRepository(context)
    val playerSettings = PlayerSettingsRepository(context)
    val appConfig = AppConfig()
    val clock = NtpSyncManager()
    val networkMonitor = NetworkStateMonitor(context)
    val registration = DeviceRegistrationRepository(context, apiService, apiSettings, CodecCapabilityProbe(), authInterceptor)
    val proofOfPlayRepository = ProofOfPlayRepository(db.proofOfPlayEventDao(), apiService, ResponseHandler(), apiSettings)
    val layoutRepository = LayoutRepositoryImpl(db.layoutDao(), db.zoneDao(), db.zoneContentItemDao(), LayoutValidator(6))
    val brightness = BrightnessController(context)
    val screenshots = ScreenshotCaptureService(context, apiSettings)
    val commands = RemoteCommandProcessor(context, screenStatusApi, apiSettings, playerSettings, screenshots, appConfig, brightness)
    val errorLogs = ErrorLogCaptureService(db.errorLogDao(), authInterceptor, apiSettings, appConfig, context)
    val updates = UpdateManager(context, ApkCache(context), gson)
    val statusManager: ScreenStatusManager = ScreenStatusManager(
        context, screenStatusApi, DeviceMetricsCollector(context), apiSettings, playerSettings, registration,
        commands, brightness, errorLogs, { syncService }, updates, LocationProvider(context), gson, networkMonitor
    )
    val tracker = ProofOfPlayTracker(proofOfPlayRepository, apiSettings, statusManager)
    val syncService: ScreenDisplaySyncService by lazy {
        ScreenDisplaySyncService(
            retrofit.create(ScreenDisplayApi::class.java), ContentLayoutMapper(), layoutRepository,
            LocalScreenDisplayLoader(context, gson), apiSettings, appConfig, clock, ScheduleGraphMapper(),
            tracker, proofOfPlayRepository
        )
    }

    /** The worker factory's part for the two workers it builds (AppComponentImpl ids 41, 42). */
    val workerFactory = object : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
            when (workerClassName) {
                HeartbeatWorker::class.java.name -> HeartbeatWorker(appContext, workerParameters, statusManager)
                ProofOfPlaySyncWorker::class.java.name -> ProofOfPlaySyncWorker(appContext, workerParameters, proofOfPlayRepository)
                else -> null
            }
    }

    init {
        // WorkManager with the worker factory, as the Application configures it
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setWorkerFactory(workerFactory).setExecutor(SynchronousExecutor()).build()
        )
        // Paired with screen 7, as registration leaves the stores
        val linked = server.createScreen("7")
        token = linked.token
        runBlocking {
            apiSettings.clearSettings()
            apiSettings.setBaseUrl(server.cmsBaseUrl)
            apiSettings.setScreenId("7")
            apiSettings.persistBearerToken(token)
        }
        authInterceptor.setAuthToken(token)
    }

    /**
     * Runs [block] off the main thread while the test's main thread runs the main looper, so the
     * program's withContext(Dispatchers.Main) steps (window, PixelCopy) get their turn.
     */
    fun <T> pumping(block: suspend CoroutineScope.() -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    fun close() {
        db.close()
        server.close()
    }
}
