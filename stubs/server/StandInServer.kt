// Stands in for the outside hosts the player talks to: the pairing server (api/v1/pairing/*), the
// tenant CMS REST API (api/v1/*, bearer token checked), its Pusher-protocol WebSocket server
// (see PusherHub) and the hosts that serve media, HTML package archives and APKs. One
// MockWebServer on 127.0.0.1, state in memory, every reply worked out from what it was given and
// what the app sent.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * One dispatcher, route, sends each request down one path: a WebSocket upgrade on /app/ goes to
 * the hub, then the first queued failure whose suffix ends the path is spent, then come the
 * pairing routes, the CMS routes (which need a known bearer token, and for a screen path that the
 * token's own screen is named) and last the served files. The maps and the recorded request lists
 * share one lock, and each getter hands out a copy taken under it. A pairing code answers "linked"
 * only after linkCode or autoLink ties it to a screen made by createScreen, whose token then opens
 * the CMS routes. Each setDisplay, clearDisplay or setSchedule raises the screen's configVersion,
 * which changes the version and hash in heartbeat replies, while queued commands and update
 * notices go out in one heartbeat reply only. A failed check() becomes a 422 reply and any other
 * runtime error a 400.
 */
data class LinkedScreen(val screenId: String, val screenName: String, val token: String)

class StandInServer(private val exampleDir: File? = null, private val https: Boolean = false) : Closeable {

    private class Screen(val id: String, var name: String) {
        var display: JsonObject? = null
        var schedule: String? = null
        var configVersion = 0
        var commands: JsonObject? = null
        var update: JsonObject? = null
        var device: JsonObject? = null
    }

    private class PairingCode(val code: String, val device: JsonObject, var expiresAt: Instant) {
        var linked: LinkedScreen? = null
    }

    private class Failure(val pathSuffix: String, val code: Int, var times: Int)

    private val server = MockWebServer()
    private val lock = Any()
    private val random = SecureRandom()
    private val hub = PusherHub(APP_KEY, APP_SECRET)

    private val codes = LinkedHashMap<String, PairingCode>()
    private val screens = LinkedHashMap<String, Screen>()
    private val tokens = HashMap<String, String>() // token -> screen id
    private val files = HashMap<String, File>()
    private val rates = HashMap<String, Long>() // path -> bytes per second of a slow host
    private val failures = mutableListOf<Failure>()
    private var autoLink: Pair<String, String>? = null

    private val _registrations = mutableListOf<JsonObject>()
    private val _heartbeats = mutableListOf<JsonObject>()
    private val _screenshots = mutableListOf<ByteArray>()
    private val _errorLogs = mutableListOf<JsonObject>()
    private val _proofOfPlayEvents = mutableListOf<JsonObject>()
    private val _acknowledgments = mutableListOf<JsonObject>()
    private val _playReady = mutableListOf<JsonObject>()

    /** How long a pairing code stays valid. */
    private val codeLifetime: Duration = Duration.ofMinutes(15)

    fun start(port: Int = 0): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING // one INFO line per request otherwise
        if (https) server.useHttps(StandInTls.serverSocketFactory, false)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val port: Int get() = server.port
    val url: String get() = "${if (https) "https" else "http"}://127.0.0.1:${server.port}"
    val cmsBaseUrl: String get() = "$url/api/v1/"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/app/$APP_KEY?protocol=7"

    // ---- Calls for tests and the start command ----

    fun issuedCodes(): List<String> = synchronized(lock) { codes.keys.toList() }

    /** Links a pending code to a screen, as the CMS user does; the next status poll answers "linked". */
    fun linkCode(code: String = issuedCodes().last(), screenId: String = "7", screenName: String = "Screen 7"): LinkedScreen =
        synchronized(lock) {
            val pairing = codes[code] ?: throw IllegalArgumentException("No such code: $code")
            check(pairing.linked == null) { "Code $code is already linked" }
            check(Instant.now().isBefore(pairing.expiresAt)) { "Code $code has expired" }
            val linked = createScreen(screenId, screenName)
            screens.getValue(screenId).device = pairing.device
            pairing.linked = linked
            linked
        }

    /** A screen and a fresh bearer token for it, without pairing. */
    fun createScreen(screenId: String = "7", screenName: String = "Screen 7"): LinkedScreen = synchronized(lock) {
        screen(screenId).name = screenName
        val token = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = screenId
        LinkedScreen(screenId, screenName, token)
    }

    /** From now on every new pairing code is linked to this screen as soon as it is issued. */
    fun autoLink(screenId: String = "7", screenName: String = "Screen 7") = synchronized(lock) { autoLink = screenId to screenName }

    fun expireCode(code: String) = synchronized(lock) {
        (codes[code] ?: throw IllegalArgumentException("No such code: $code")).expiresAt = Instant.now().minusSeconds(1)
    }

    fun revokeToken(token: String) = synchronized(lock) { tokens.remove(token); Unit }

    fun setDisplay(screenId: String, json: String) = synchronized(lock) {
        screen(screenId).apply { display = JsonParser.parseString(json).asJsonObject; configVersion++ }; Unit
    }

    fun setDisplay(screenId: String, file: File) = setDisplay(screenId, file.readText())

    /** With no display content the display endpoint answers 204. */
    fun clearDisplay(screenId: String) = synchronized(lock) { screen(screenId).apply { display = null; configVersion++ }; Unit }

    fun setSchedule(screenId: String, json: String) = synchronized(lock) {
        JsonParser.parseString(json).asJsonObject
        screen(screenId).apply { schedule = json; configVersion++ }; Unit
    }

    fun setSchedule(screenId: String, file: File) = setSchedule(screenId, file.readText())

    /** Commands (RemoteCommands keys) for the next heartbeat reply; queued twice, they merge. */
    fun queueCommands(screenId: String, commandsJson: String) = synchronized(lock) {
        val s = screen(screenId)
        val merged = s.commands ?: JsonObject()
        JsonParser.parseString(commandsJson).asJsonObject.entrySet().forEach { (k, v) -> merged.add(k, v) }
        s.commands = merged
    }

    /** An update notice (UpdateNotificationData keys) for the next heartbeat reply. */
    fun queueUpdate(screenId: String, updateJson: String) = synchronized(lock) {
        screen(screenId).update = JsonParser.parseString(updateJson).asJsonObject
    }

    /** Serves [file] at [path]; with [bytesPerSecond], slowly, as a distant host does. */
    fun serveFile(path: String, file: File, bytesPerSecond: Long? = null) = synchronized(lock) {
        val key = "/" + path.trimStart('/')
        files[key] = file
        if (bytesPerSecond != null) rates[key] = bytesPerSecond else rates.remove(key)
        Unit
    }

    /** Sends a server event to a channel's subscribers; returns how many got it. */
    fun pushEvent(channel: String, event: String, dataJson: String): Int = hub.push(channel, event, dataJson)

    fun subscriberCount(channel: String): Int = hub.subscriberCount(channel)

    /** Server-side pusher:ping to every socket. */
    fun pingSockets() = hub.ping()

    /** Breaks every WebSocket connection (for reconnect tests). */
    fun dropSockets() = hub.dropAll()

    /** The next [times] requests whose path ends with [pathSuffix] are answered with [code]. */
    fun failNext(pathSuffix: String, code: Int, times: Int = 1) = synchronized(lock) { failures += Failure(pathSuffix, code, times); Unit }

    val registrations: List<JsonObject> get() = synchronized(lock) { _registrations.toList() }
    val heartbeats: List<JsonObject> get() = synchronized(lock) { _heartbeats.toList() }
    val screenshots: List<ByteArray> get() = synchronized(lock) { _screenshots.toList() }
    val errorLogs: List<JsonObject> get() = synchronized(lock) { _errorLogs.toList() }
    val proofOfPlayEvents: List<JsonObject> get() = synchronized(lock) { _proofOfPlayEvents.toList() }
    val acknowledgments: List<JsonObject> get() = synchronized(lock) { _acknowledgments.toList() }
    val playReady: List<JsonObject> get() = synchronized(lock) { _playReady.toList() }
    val webSocketMessages: List<String> get() = synchronized(hub.received) { hub.received.toList() }

    /**
     * Loads the example (display.json, schedule.json and the files beside them) for [screenId]:
     * relative "url"s become this server's URLs, the screen's id and name are filled in.
     */
    fun exampleContent(screenId: String) {
        val dir = exampleDir ?: File("stubs/example")
        dir.listFiles()?.filter { it.isFile }?.forEach { serveFile("example/${it.name}", it) }
        val name = synchronized(lock) { screen(screenId).name }
        val display = JsonParser.parseString(File(dir, "display.json").readText()).asJsonObject
        rewriteUrls(display)
        display.getAsJsonObject("data").getAsJsonObject("screen")?.apply {
            add("id", idElement(screenId)); addProperty("name", name)
        }
        setDisplay(screenId, display.toString())
        val schedule = JsonParser.parseString(File(dir, "schedule.json").readText()).asJsonObject
        schedule.getAsJsonObject("data").apply { add("screenId", idElement(screenId)); addProperty("screenName", name) }
        setSchedule(screenId, schedule.toString())
    }

    override fun close() {
        hub.dropAll()
        server.shutdown()
    }

    // ---- Routing ----

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path?.substringBefore('?') ?: "/"
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true) && path.startsWith("/app/")) {
            return hub.upgrade(path.removePrefix("/app/").trimEnd('/'))
        }
        synchronized(lock) {
            failures.firstOrNull { path.endsWith(it.pathSuffix) }?.let { f ->
                if (--f.times <= 0) failures.remove(f)
                return json(f.code, message("Injected failure ${f.code}"))
            }
        }
        return try {
            when {
                path.startsWith("/api/v1/pairing/") -> pairing(request, path.removePrefix("/api/v1/pairing/"))
                path.startsWith("/api/v1/") -> cms(request, path.removePrefix("/api/v1/").trimEnd('/'))
                else -> file(request, path)
            }
        } catch (e: IllegalStateException) {
            json(422, message(e.message ?: "Unprocessable"))
        } catch (e: RuntimeException) {
            json(400, message("Bad request: ${e.message}"))
        }
    }

    // ---- Pairing server ----

    private fun pairing(request: RecordedRequest, rest: String): MockResponse = synchronized(lock) {
        when {
            rest == "code" && request.method == "POST" -> {
                val device = bodyJson(request)
                check(!device.get("device_id")?.asString.isNullOrBlank()) { "device_id is required" }
                var code: String
                do { code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") } while (code in codes)
                val pairing = PairingCode(code, device, Instant.now().plus(codeLifetime).truncatedTo(ChronoUnit.SECONDS))
                codes[code] = pairing
                autoLink?.let { (id, name) -> linkCode(code, id, name) }
                json(201, JsonObject().apply {
                    addProperty("code", code)
                    addProperty("expires_at", pairing.expiresAt.toString())
                })
            }
            request.method == "GET" && '/' !in rest -> {
                val pairing = codes[rest.uppercase()] ?: return json(404, message("Unknown code"))
                val linked = pairing.linked
                json(200, JsonObject().apply {
                    when {
                        linked != null -> {
                            addProperty("status", "linked")
                            addProperty("screenToken", linked.token)
                            addProperty("tenantApiUrl", url)
                            addProperty("screenId", linked.screenId)
                            addProperty("screenName", screens[linked.screenId]?.name ?: linked.screenName)
                        }
                        !Instant.now().isBefore(pairing.expiresAt) -> addProperty("status", "expired")
                        else -> addProperty("status", "pending")
                    }
                })
            }
            else -> json(404, message("Not found"))
        }
    }

    // ---- CMS ----

    private fun cms(request: RecordedRequest, rest: String): MockResponse {
        val bearer = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val ownScreen = synchronized(lock) { bearer?.let { tokens[it] } } ?: return json(401, message("Unauthenticated."))
        val seg = rest.split('/')
        val post = request.method == "POST"
        val get = request.method == "GET"
        return when {
            rest == "device-registration/register-device" && post -> registerDevice(request, ownScreen)
            rest == "reverb-config" && get -> json(200, JsonObject().apply {
                addProperty("app_key", APP_KEY); addProperty("host", "127.0.0.1"); addProperty("port", server.port)
                addProperty("scheme", "http"); addProperty("path", "/app")
            })
            rest == "broadcasting/auth" && post -> broadcastingAuth(request)
            rest == "multiscreen/time" && get -> json(200, JsonObject().apply {
                val now = Instant.now()
                addProperty("serverTimeUnixMs", now.toEpochMilli()); addProperty("serverTimeIso", now.toString())
            })
            rest == "log-error" && post -> synchronized(lock) {
                val log = bodyJson(request)
                check(log.has("errorType") && log.has("message")) { "errorType and message are required" }
                _errorLogs += log
                json(201, message("Error logged").apply { addProperty("received_count", 1); addProperty("total", _errorLogs.size) })
            }
            rest == "proof-of-play/batch" && post -> proofOfPlay(request, ownScreen)
            seg.size == 3 && seg[0] == "screen-sync" && seg[2] == "play-ready" && post ->
                forScreen(seg[1], ownScreen) { screenSyncPlayReady(request, it) }
            seg.size == 3 && seg[0] == "screens" -> forScreen(seg[1], ownScreen) { screen ->
                when {
                    seg[2] == "display" && get -> display(screen)
                    seg[2] == "schedule" && get -> schedule(request, screen)
                    seg[2] == "heartbeat" && post -> heartbeat(request, screen)
                    seg[2] == "screenshot" && post -> screenshot(request)
                    seg[2] == "command-acknowledgment" && post -> {
                        _acknowledgments += bodyJson(request)
                        json(200, JsonObject().apply { addProperty("status", "success"); addProperty("message", "Acknowledgment received") })
                    }
                    else -> json(404, message("Not found"))
                }
            }
            else -> json(404, message("Not found"))
        }
    }

    /** Runs [block] under the lock for a screen the token may act for: 404 unknown, 403 another's. */
    private fun forScreen(id: String, ownScreen: String, block: (Screen) -> MockResponse): MockResponse = synchronized(lock) {
        val screen = screens[id] ?: return json(404, message("Screen $id not found"))
        if (id != ownScreen) return json(403, message("This token does not belong to screen $id"))
        block(screen)
    }

    private fun registerDevice(request: RecordedRequest, screenId: String): MockResponse = synchronized(lock) {
        val body = bodyJson(request)
        check(!body.get("device_id")?.asString.isNullOrBlank()) { "device_id is required" }
        _registrations += body
        val screen = screen(screenId).also { it.device = body }
        json(200, JsonObject().apply {
            addProperty("message", "Device registered")
            add("screen", JsonObject().apply {
                add("id", idElement(screen.id)); addProperty("name", screen.name)
                add("device_name", body.get("device_name")); add("device_id", body.get("device_id"))
            })
        })
    }

    private fun display(screen: Screen): MockResponse {
        val display = screen.display?.deepCopy() ?: return MockResponse().setResponseCode(204)
        display.getAsJsonObject("data")?.getAsJsonObject("metadata")?.let { meta ->
            if (meta.get("serverTimeUnixMs")?.isJsonNull != false) meta.addProperty("serverTimeUnixMs", System.currentTimeMillis())
        }
        return json(200, display)
    }

    private fun schedule(request: RecordedRequest, screen: Screen): MockResponse {
        val schedule = screen.schedule ?: return MockResponse().setResponseCode(204)
        val etag = sha256(schedule).take(32)
        val sent = request.getHeader("If-None-Match")?.split(',')?.map { it.trim().removePrefix("W/").trim('"') }.orEmpty()
        if (etag in sent || "*" in sent) return MockResponse().setResponseCode(304).setHeader("ETag", "\"$etag\"")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", JSON).setHeader("ETag", "\"$etag\"").setBody(schedule)
    }

    private fun heartbeat(request: RecordedRequest, screen: Screen): MockResponse {
        _heartbeats += bodyJson(request)
        val screenDisplay = screen.display?.getAsJsonObject("data")?.getAsJsonObject("screen")
        val reply = JsonObject().apply {
            addProperty("status", "ok")
            screen.commands?.let { add("commands", it) }
            screen.update?.let { add("update_notification", it) }
            add("screen", JsonObject().apply {
                add("id", idElement(screen.id)); addProperty("name", screen.name)
                addProperty("status", "online"); addProperty("connection_status", "connected")
                if (screen.display != null || screen.schedule != null) {
                    addProperty("published_config_hash", sha256("${screen.display}|${screen.schedule}").take(16))
                    addProperty("version", screen.configVersion)
                }
                addProperty("has_unpublished_changes", false)
                addProperty("last_seen_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                addProperty("debug_enabled", screenDisplay?.get("debug_enabled")?.asBoolean ?: false)
                addProperty("record_error_logs", screenDisplay?.get("record_error_logs")?.asBoolean ?: false)
            })
        }
        // Delivered once.
        screen.commands = null
        screen.update = null
        return json(200, reply)
    }

    private fun screenshot(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return json(422, message("multipart/form-data expected"))
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"image\"") == true) {
                    val bytes = part.body.readByteArray()
                    _screenshots += bytes
                    return json(201, message("Screenshot stored").apply { addProperty("size", bytes.size) })
                }
            }
        }
        return json(422, message("The image field is required"))
    }

    private fun proofOfPlay(request: RecordedRequest, ownScreen: String): MockResponse = synchronized(lock) {
        val body = bodyJson(request)
        val screenId = body.get("screen_id")?.asString
        if (screenId != ownScreen) return json(403, message("screen_id $screenId does not belong to this token"))
        val events = body.getAsJsonArray("events") ?: JsonArray()
        val failed = JsonArray()
        var processed = 0
        val known = _proofOfPlayEvents.mapNotNull { it.get("event_id")?.asString }.toMutableSet()
        for (element in events) {
            val event = element.takeIf { it.isJsonObject }?.asJsonObject
            val id = event?.get("event_id")?.takeIf { !it.isJsonNull }?.asString
            val valid = event != null && id != null &&
                listOf("content_id", "started_at", "event_type").all { event.get(it)?.isJsonNull == false }
            if (!valid) {
                failed.add(id ?: "")
                continue
            }
            // A repeated event id is accepted again but stored once.
            if (known.add(id!!)) _proofOfPlayEvents += event!!
            processed++
        }
        json(200, JsonObject().apply {
            addProperty("message", "Batch processed")
            addProperty("received_count", events.size())
            addProperty("processed_count", processed)
            add("failed_event_ids", failed)
        })
    }

    /** The primary of a sync group is ready: the group gets screen-sync.play with its playAt. */
    private fun screenSyncPlayReady(request: RecordedRequest, screen: Screen): MockResponse {
        val body = bodyJson(request)
        val contentId = body.get("contentId")?.asString
        val playAt = body.get("playAt")?.asLong
        check(!contentId.isNullOrBlank() && playAt != null) { "contentId and playAt are required" }
        val data = screen.display?.getAsJsonObject("data")
        val syncId = data?.getAsJsonObject("screenSync")?.get("syncId")?.asInt
            ?: return json(422, message("Screen ${screen.id} is in no sync group"))
        _playReady += body
        val duration = findItem(data, contentId)?.get("duration")?.asInt ?: 10
        val now = System.currentTimeMillis()
        val event = JsonObject().apply {
            addProperty("contentId", contentId); addProperty("duration", duration); addProperty("timestamp", now)
            addProperty("playAt", playAt); addProperty("syncId", syncId); addProperty("serverTime", now)
        }
        val sent = hub.push("private-screen-sync.$syncId", "screen-sync.play", event.toString())
        return json(200, message("Play scheduled").apply {
            addProperty("syncId", syncId); addProperty("playAt", playAt); addProperty("recipients", sent)
        })
    }

    private fun broadcastingAuth(request: RecordedRequest): MockResponse {
        val form = request.body.clone().readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val socketId = form["socket_id"]
        val channel = form["channel_name"]
        if (socketId.isNullOrBlank() || channel.isNullOrBlank()) return json(422, message("socket_id and channel_name are required"))
        if (!channel.startsWith("private-") && !channel.startsWith("presence-")) return json(403, message("Not a private channel"))
        return json(200, JsonObject().apply { addProperty("auth", hub.sign(socketId, channel)) })
    }

    // ---- Files ----

    private fun file(request: RecordedRequest, path: String): MockResponse {
        val (file, rate) = synchronized(lock) { files[path] to rates[path] }
        if (file == null || !file.isFile || (request.method != "GET" && request.method != "HEAD")) return json(404, message("Not found"))
        val bytes = file.readBytes()
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "mp4" -> "video/mp4"; "html", "htm" -> "text/html; charset=utf-8"
            "zip" -> "application/zip"; "apk" -> "application/vnd.android.package-archive"; "json" -> JSON
            else -> "application/octet-stream"
        }
        var from = 0
        var to = bytes.size - 1
        var code = 200
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(request.getHeader("Range")?.trim() ?: "")?.let { m ->
            val (a, b) = m.destructured
            if (a.isEmpty() && b.isNotEmpty()) from = maxOf(0, bytes.size - b.toInt())
            else { from = a.toIntOrNull() ?: 0; if (b.isNotEmpty()) to = minOf(to, b.toInt()) }
            if (from >= bytes.size || from > to) {
                return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
            }
            code = 206
        }
        val response = MockResponse().setResponseCode(code).setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (code == 206) response.setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
        if (rate != null) response.throttleBody(maxOf(1L, rate / 10), 100, TimeUnit.MILLISECONDS)
        return if (request.method == "HEAD") {
            response.setHeader("Content-Length", to - from + 1)
        } else {
            response.setBody(Buffer().write(bytes, from, to - from + 1))
        }
    }

    // ---- Helpers ----

    private fun screen(id: String): Screen = screens.getOrPut(id) { Screen(id, "Screen $id") }

    private fun rewriteUrls(element: JsonElement) {
        when {
            element.isJsonArray -> element.asJsonArray.forEach { rewriteUrls(it) }
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { entry ->
                val relative = entry.value.takeIf { entry.key == "url" && it.isJsonPrimitive }?.asString?.takeIf { "://" !in it }
                if (relative != null) entry.setValue(JsonPrimitive("$url/example/${relative.trimStart('/')}"))
                else rewriteUrls(entry.value)
            }
        }
    }

    private fun findItem(element: JsonElement?, contentId: String): JsonObject? = when {
        element == null -> null
        element.isJsonArray -> element.asJsonArray.firstNotNullOfOrNull { findItem(it, contentId) }
        element.isJsonObject -> element.asJsonObject.let { obj ->
            if (obj.has("type") && obj.has("duration") && obj.get("id")?.takeIf { it.isJsonPrimitive }?.asString == contentId) obj
            else obj.entrySet().firstNotNullOfOrNull { findItem(it.value, contentId) }
        }
        else -> null
    }

    private fun idElement(id: String): JsonElement =
        JsonParser.parseString(id.toIntOrNull()?.toString() ?: "\"$id\"")

    private fun bodyJson(request: RecordedRequest): JsonObject =
        JsonParser.parseString(request.body.clone().readUtf8().ifBlank { "{}" }).asJsonObject

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", JSON).setBody(body.toString())

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val APP_KEY = "standin-key"
        const val APP_SECRET = "standin-secret"
        private const val JSON = "application/json"
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Starts alone: [port] [example dir]; loads the example for screen 7 and links every code to it. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.getOrNull(1) ?: "stubs/example")
            val server = StandInServer(dir).start(args.getOrNull(0)?.toInt() ?: 8080)
            server.exampleContent("7")
            server.autoLink("7", "Screen 7")
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            println("Stand-in server on ${server.url} (auth_server_url and tenantApiUrl); CMS ${server.cmsBaseUrl}; WebSocket ${server.wsUrl}")
            println("Example content from ${dir.absolutePath} for screen 7; pairing codes are linked to it at once.")
            Thread.currentThread().join()
        }
    }
}
