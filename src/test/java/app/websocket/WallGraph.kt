package app.websocket

import app.baseurl.DynamicUrlInterceptor
import app.codec.CodecCapabilityProbe
import app.network.NetworkFactory
import app.playback.HtmlPackageManager
import app.playback.MonitorGraph
import app.playback.PlaylistCoordinator
import app.playback.VideoCacheManager
import app.playback.ZonePlayerManager
import app.playback.ZonePlayerPool
import app.schedule.PlaylistManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.schedule.SyncBootstrap
import app.server.time.MultiscreenConnectionChecker
import app.server.time.MultiscreenCoordinator
import app.server.time.MultiscreenDataSource
import app.server.time.OverlayManager
import app.server.time.ScheduleCoordinator
import app.server.time.ServerTimeSync
import io.brararen.network.api.MultiscreenApi
import layout.repository.ZoneRepository
import stubs.StandInServer

/** A device of screen 7: the zone players and the WebSocket side, joined as AppComponentImpl joins them (ids 46-60). */
internal class WallGraph(server: StandInServer) {
    val monitor = MonitorGraph(server)
    private val multiscreenApi = NetworkFactory.createRetrofit(
        server.cmsBaseUrl,
        NetworkFactory.createOkHttpClient(monitor.authInterceptor, DynamicUrlInterceptor(), false),
        NetworkFactory.createGson()
    ).create(MultiscreenApi::class.java)
    private lateinit var managerRef: ZonePlayerManager
    val webSocketService = WebSocketService(monitor.gson, monitor.apiSettings)
    val overlayManager = OverlayManager()
    private val webSocketMultiscreen =
        WebSocketMultiscreenManager(webSocketService, overlayManager, monitor.layoutRepository, { managerRef }, monitor.apiSettings)
    private val connectionChecker = MultiscreenConnectionChecker(webSocketMultiscreen, multiscreenApi, monitor.apiSettings)
    private val screenSync = ScreenSyncManager(webSocketService, monitor.apiService, monitor.apiSettings) { managerRef }
    private val videoCache = VideoCacheManager(monitor.context)
    private val htmlPackages = HtmlPackageManager(monitor.context)
    private val scheduleCalculator = ScheduleCalculator(monitor.clock)
    private val clockSync = MultiscreenDataSource(multiscreenApi, monitor.clock)
    private val pool = ZonePlayerPool(
        monitor.context, ZoneRepository(monitor.db.zoneDao(), monitor.db.zoneContentItemDao()), videoCache, htmlPackages,
        monitor.tracker, connectionChecker, monitor.clock, scheduleCalculator, PlaylistManager(),
        SyncBootstrap(monitor.clock, scheduleCalculator), { webSocketService }, monitor.playerSettings, monitor.errorLogs,
        ScheduleRuleMatcher(), monitor.syncService, screenSync, CodecCapabilityProbe(), monitor.networkMonitor,
    )
    val manager = ZonePlayerManager(
        pool,
        MultiscreenCoordinator(
            clockSync, ScheduleCoordinator(multiscreenApi, clockSync), ServerTimeSync(multiscreenApi, clockSync), multiscreenApi
        ) { webSocketService },
        monitor.syncService, connectionChecker, overlayManager, webSocketMultiscreen,
        WebSocketOverlayManager(webSocketService, webSocketMultiscreen, overlayManager, monitor.layoutRepository),
        screenSync, videoCache, htmlPackages, PlaylistCoordinator(),
    ).also { managerRef = it }
}
