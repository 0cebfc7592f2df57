/*
 * Initialization reads the stored API settings once and fetches the Reverb config on the IO
 * dispatcher, then builds the socket URL. It resets the old connection and writes this display's
 * role into the client. Next it installs three callbacks that each launch a command on the main
 * scope, restarts the command observer, starts a content preload, marks itself active and
 * connects. The command objects receive this manager and can use its public state: the display
 * name, the primary flag, the content cache and the play times. disconnect undoes the active flag
 * and the observer but leaves the callbacks in place.
 */
package app.websocket

import app.playback.ZonePlayerImpl
import app.playback.ZonePlayerManager
import app.server.time.OverlayManager
import dagger.Lazy
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layout.LayoutRepository
import layout.repository.ApiSettingsRepository
import timber.log.Timber

/**
 * Joins this display to its video wall (or screen-sync group) over the WebSocket: configures and
 * connects [webSocketClient] and hands the incoming commands to their handlers.
 */
@Singleton
class WebSocketMultiscreenManager @Inject constructor(
    val webSocketClient: WebSocketService,
    private val overlayManager: OverlayManager,
    val layoutRepository: LayoutRepository,
    val screenManagerProvider: Lazy<ZonePlayerManager>,
    private val apiSettingsRepository: ApiSettingsRepository
) {
    /**
     * Because of the SupervisorJob, one failing command coroutine does not cancel the others, and
     * every command runs on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var currentDisplayName: String? = null
    var isPrimaryDisplay: Boolean = false
    var contentItemCache: Map<String, ZoneContentItem> = emptyMap()
    val lastPlayTimes: MutableMap<String, Long> = mutableMapOf()
    val duplicatePlayWindowMs = 500L

    /** Set through MultiscreenConnectionChecker; runs after a multiscreen play command is handled. */
    var onMultiscreenContent: (() -> Unit)? = null

    private var active = false
    private var observeJob: Job? = null

    fun isMultiscreenActive(): Boolean = active

    suspend fun initializeWebSocketMultiscreen(
        displayId: String,
        isPrimaryScreen: Boolean,
        screenCount: Int,
        primaryScreenId: Int?
    ) {
        Timber.i("SYNC: Initializing WebSocket multiscreen: displayId=$displayId, isPrimary=$isPrimaryScreen, screenCount=$screenCount, primaryScreenId=$primaryScreenId")
        // first() takes the settings as they are now. A later change to them does not reconfigure
        // an open connection.
        val settings = apiSettingsRepository.apiSettings.first()
        val config = withContext(Dispatchers.IO) { fetchReverbConfig(settings.baseUrl, settings.bearerToken) }
        // A missing config returns before anything is touched, so an existing connection and its
        // callbacks stay as they were.
        if (config == null) {
            Timber.w("SYNC: No Reverb config - WebSocket multiscreen not started")
            return
        }
        val scheme = if (config.scheme == "https") "wss" else "ws"
        val url = "$scheme://${config.host}:${config.port}${config.path ?: "/app"}/${config.appKey}?protocol=7"

        // A running connection is closed first, so a re-initialization never leaves two sockets.
        webSocketClient.disconnect()
        currentDisplayName = displayId
        isPrimaryDisplay = isPrimaryScreen
        webSocketClient.websocketUrl = url
        webSocketClient.deviceKey = settings.screenId
        webSocketClient.multiscreenId = displayId
        webSocketClient.isPrimary = isPrimaryScreen
        webSocketClient.screenCount = screenCount

        // Callbacks only launch work on the scope, so whoever invokes them returns at once.
        webSocketClient.clientMultiscreenPlayCallback = { msg ->
            scope.launch { ClientMultiscreenPlayCommand(this@WebSocketMultiscreenManager, msg).run() }
        }
        webSocketClient.multiscreenPlayCallback = { msg ->
            scope.launch {
                MultiscreenPlayCommandHandler(msg, this@WebSocketMultiscreenManager).run()
                // onMultiscreenContent runs after the handler's run has finished, in the same
                // coroutine, and not at all if run throws.
                onMultiscreenContent?.invoke()
            }
        }
        webSocketClient.overlayCallback = { msg ->
            scope.launch { ShowOverlayCommandCoroutine(this@WebSocketMultiscreenManager, msg).run() }
        }

        // The previous observer is cancelled so that a repeated initialization never leaves two
        // observers running.
        observeJob?.cancel()
        observeJob = scope.launch { ObserveWebSocketCommandsCoroutine(this@WebSocketMultiscreenManager).run() }
        scope.launch { PreloadMultiscreenContentCoroutine(this@WebSocketMultiscreenManager).run() }

        // active becomes true before the connect call, so isMultiscreenActive already reports true
        // while connecting.
        active = true
        // Runs in the caller's coroutine, so initializeWebSocketMultiscreen returns only after
        // this call returns.
        WebSocketConnectCoroutine(webSocketClient).run()
    }

    fun disconnect() {
        active = false
        observeJob?.cancel()
        observeJob = null
        webSocketClient.disconnect()
    }

    /**
     * For contentId "42" the exact key is tried first, then "api-content-42". If neither key
     * exists, the result is null.
     */
    fun findMultiscreenContentItem(contentId: String): ZoneContentItem? =
        contentItemCache[contentId] ?: contentItemCache["api-content-$contentId"]

    fun triggerLocalOverlay(item: ZoneContentItem, durationMs: Long) {
        // Milliseconds are cut down to whole seconds, so 2500 gives 2 and anything below 1000
        // gives 0.
        overlayManager.displayOverlay(item, Instant.now(), (durationMs / 1000).toInt())
    }

    /**
     * Secondary side of client-multiscreen-play: every zone holding multiscreen items plays the
     * item at [index] at [playAt].
     */
    fun handleIndexBasedPlayCommand(index: Int, playAt: Long) {
        // Lazy.get builds the player manager on first use. value is a snapshot, so zones added
        // later are not included.
        val zones = screenManagerProvider.get().zonePlayers.value
        for (player in zones.values) {
            // Only ZonePlayerImpl instances with at least one multiscreen item take part. Every
            // other player is skipped.
            if (player is ZonePlayerImpl && player.zone.contentItems.any { it.isMultiscreen }) {
                // Each zone gets its own coroutine, so a slow zone does not hold back the others.
                scope.launch { player.playAtIndex(index, playAt) }
            }
        }
    }
}
