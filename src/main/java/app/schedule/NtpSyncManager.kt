package app.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import org.apache.commons.net.ntp.NTPUDPClient
import timber.log.Timber
import java.net.InetAddress
import javax.inject.Inject
import javax.inject.Singleton

/**
 * NTP Sync Manager.
 * 
 * Performs a complete NTP time synchronization (direct UDP query) and a lightweight
 * API timestamp injection from the backend.
 * 
 * Core responsibilities:
 * 1. Perform an NTP sync to establish the global clock offset.
 * 2. Expose the offset through getNowMs() for the entire app.
 * 3. Accept server timestamps from API responses (lightweight applyApiServerTime).
 */
@Singleton
class NtpSyncManager @Inject constructor() {

    /**
     * Positive when the reference clock is ahead of the local clock.
     */
    var offsetMs = 0L
        internal set

    var lastSyncWallMs = 0L
        private set

    var hasOffset = false
        private set

    internal var offsetFromNtp = false
    internal var lastNtpSyncMs = 0L

    /** Rolling buffer of offset samples for API-based time sync */
    private val offsetSamples = ArrayList<Long>()

    /**
     * Size of the API rolling buffer, separate from sampleCount used per NTP server.
     */
    private val samplesPerSync = 5

    /** Maximum acceptable RTT for API-based time sync */
    private val maxRttMs = 200L

    /** Interval (in ms) during which an NTP offset counts as fresh */
    private val resyncIntervalMs = 300_000L

    private val primaryServer = "pool.ntp.org"

    private val fallbackServers = listOf("time.cloudflare.com", "time.apple.com")

    private val sampleCount = 5

    /**
     * Wall-clock base (including offset) captured at the last sync.
     * Used by getNowMs() to compute time from SystemClock.elapsedRealtime().
     */
    private var wallBaseMs = 0L

    /**
     * SystemClock.elapsedRealtime() baseline captured at the last sync.
     */
    private var elapsedBaseMs = 0L

    /**
     * Query the server several times to get a stable offset.
     * Performs 5 samples with 100ms delays, averaging the middle values.
     */
    private suspend fun querySampledOffset(server: String): Long {
        val samples = mutableListOf<Long>()
        val delays = mutableListOf<Long>()
        
        // Any failed query is rethrown, discarding earlier samples, so syncTime moves on to the
        // next server.
        repeat(sampleCount) { i ->
            try {
                val (offset, rtt) = queryServerOffset(server)
                samples.add(offset)
                delays.add(rtt)
                
                // Small delay between samples (except last)
                if (i < sampleCount - 1) {
                    delay(100L)
                }
            } catch (e: Exception) {
                Timber.w("NTP: Sample ${i + 1} failed for $server: ${e.message}")
                throw e
            }
        }
        
        if (samples.size < 5) {
            // If we don't have enough samples, just use what we have
            val avgOffset = samples.average().toLong()
            Timber.d("NTP: Server=$server, samples=${samples.size}, avgOffset=${avgOffset}ms")
            return avgOffset
        }
        
        // Drop the lowest and the highest sample
        val sortedSamples = samples.sorted()
        // Trimmed mean of the middle three. E.g. 10, 12, 13, 14, 90 gives (12+13+14)/3 = 13.
        val finalSamples = sortedSamples.subList(1, sortedSamples.size - 1)
        
        val avgOffset = finalSamples.average().toLong()
        // Mean RTT only goes to the log; it does not affect the offset.
        val avgDelay = delays.average().toLong()
        
        Timber.d("NTP: Server=$server, samples=${samples.size}, avgOffset=${avgOffset}ms, avgDelay=${avgDelay}ms, filtered=${finalSamples.size}")
        
        return avgOffset
    }

    /**
     * Create an NTP client and perform a single query to get one offset sample.
     */
    private suspend fun queryServerOffset(server: String): Pair<Long, Long> {
        val ntpClient = NTPUDPClient()
        // Bounds each query at 3000 ms; one server can take five queries plus four 100 ms pauses.
        ntpClient.setDefaultTimeout(3000)
        try {
            ntpClient.open()
            val address = InetAddress.getByName(server)
            val clientTimeMs = System.currentTimeMillis()
            val response = ntpClient.getTime(address)
            val clientReceiveMs = System.currentTimeMillis()
            response.computeDetails()
            // Server transmit time against the local send/receive midpoint. E.g. send 1000,
            // receive 1040, server 1520 gives offset 500.
            val serverTimeMs = response.message.transmitTimeStamp.time
            // A null delay is reported as 0 ms.
            val rttMs = response.delay ?: 0L

            // Offset relative to the midpoint between sending and receiving
            val offset = serverTimeMs - (clientTimeMs + clientReceiveMs) / 2

            Timber.d("NTP: Server=$server, RTT=${rttMs}ms, offset=${offset}ms")

            return offset to rttMs
        } finally {
            // Released in finally so the UDP socket closes even when getTime throws.
            ntpClient.close()
        }
    }

    /**
     * Current epoch time in ms, resistant to system clock changes after a sync.
     *
     * After a sync: wallBase + SystemClock.elapsedRealtime() delta
     * Before sync: System.currentTimeMillis() + offset (best-effort bootstrap)
     */
    @Synchronized
    fun getNowMs(): Long {
        // elapsedBaseMs stays zero until an NTP or API sync sets the anchor.
        if (elapsedBaseMs == 0L) {
            // Not synced yet — best effort using system clock + any offset we have
            return System.currentTimeMillis() + offsetMs
        }
        // Monotonic elapsed time, so system clock changes after the anchor do not shift the
        // result.
        val elapsed = android.os.SystemClock.elapsedRealtime() - elapsedBaseMs
        return wallBaseMs + elapsed
    }

    /**
     * offsetMs must be set before wallBaseMs, which reads it. This is the only place lastNtpSyncMs
     * becomes non-zero.
     */
    @Synchronized
    private fun recordNtpOffset(nextOffsetMs: Long): Long {
        offsetMs = nextOffsetMs
        lastSyncWallMs = System.currentTimeMillis()
        lastNtpSyncMs = lastSyncWallMs
        offsetFromNtp = true
        hasOffset = true
        // Anchor for elapsedRealtime-based now computation
        wallBaseMs = System.currentTimeMillis() + offsetMs
        elapsedBaseMs = android.os.SystemClock.elapsedRealtime()
        return getNowMs()
    }

    /**
     * Perform NTP sync with the primary server, then the fallbacks. Called periodically by PeriodicResyncJob.
     */
    suspend fun syncTime(): Result<Long> = withContext(Dispatchers.IO) {
        Timber.d("NTP: Starting time synchronization with $sampleCount samples...")

        try {
            val nextOffsetMs = querySampledOffset(primaryServer)
            val now = recordNtpOffset(nextOffsetMs)
            Timber.i("NTP: Sync successful with $primaryServer - offset=${offsetMs}ms")
            return@withContext Result.success(now)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Timber.w(e, "NTP: Failed to sync with primary server $primaryServer, trying fallbacks...")
        }
        
        // Try fallback servers
        fallbackServers.forEach { server ->
            try {
                // Fallbacks are tried in list order; the first success returns.
                val nextOffsetMs = querySampledOffset(server)
                val now = recordNtpOffset(nextOffsetMs)
                Timber.i("NTP: Sync successful with fallback $server - offset=${offsetMs}ms")
                return@withContext Result.success(now)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Timber.w(e, "NTP: Failed to sync with $server, trying next...")
            }
        }
        
        Timber.e("NTP: All servers failed")
        // Offset and anchors keep their previous values when every server fails.
        Result.failure(Exception("All NTP servers failed"))
    }

    /**
     * Lightweight API timestamp injection.
     * Keeps the offset fresh at near-zero cost. Does NOT do full NTP UDP sync.
     *
     * Behaviour:
     * 1. Ignored if RTT > [maxRttMs] (200 ms) while NTP has not synced yet or a fresh
     *    NTP sync exists (within [resyncIntervalMs])
     * 2. Otherwise computes offset from the server timestamp and updates the rolling buffer
     */
    @Synchronized
    fun applyApiServerTime(
        serverTimeMs: Long,
        clientSendMs: Long,
        clientReceiveMs: Long
    ) {
        val roundTripMs = clientReceiveMs - clientSendMs
        // E.g. send 1000, receive 1100, server 1600: RTT 100, offset 50 + 1600 - 1100 = 550.
        val nextOffset = (roundTripMs / 2) + serverTimeMs - clientReceiveMs

        val hasFreshNtpOffset = offsetFromNtp &&
            System.currentTimeMillis() - lastNtpSyncMs < resyncIntervalMs
        // Stays true across accepted API samples until the first NTP sync.
        val isBootstrapping = !offsetFromNtp && lastNtpSyncMs == 0L

        // Slow responses are rejected only before any NTP sync or while the NTP offset is fresh.
        if ((hasFreshNtpOffset || isBootstrapping) && roundTripMs > maxRttMs) {
            if (isBootstrapping) {
                Timber.w("API-SYNC: Ignoring API server-time offset (RTT=${roundTripMs}ms > ${maxRttMs}ms) — NTP has not synced yet, using raw wall clock until NTP syncs")
            } else {
                Timber.d("API-SYNC: Ignoring API server-time offset (RTT=${roundTripMs}ms > ${maxRttMs}ms) — fresh NTP sync preserved (offset=${offsetMs}ms)")
            }
            return
        }

        // Add to rolling buffer
        offsetSamples.add(nextOffset)
        // Keeps the newest five samples, dropping the oldest.
        if (offsetSamples.size > samplesPerSync) {
            offsetSamples.removeAt(0)
        }

        // Use median for robustness against spikes
        val sorted = offsetSamples.sorted()
        val previousOffset = offsetMs
        val hadOffset = hasOffset
        // Index size/2 takes the upper middle value for even counts. E.g. [10, 20, 30, 40] gives
        // 30.
        offsetMs = sorted[sorted.size / 2]
        // Stamped with the caller's receive time, not the current clock.
        lastSyncWallMs = clientReceiveMs
        // Once an API sample is accepted, the NTP offset no longer counts as fresh, so later slow
        // responses pass the RTT check.
        offsetFromNtp = false
        hasOffset = true
        // Anchor for elapsedRealtime-based now computation
        wallBaseMs = System.currentTimeMillis() + offsetMs
        elapsedBaseMs = android.os.SystemClock.elapsedRealtime()
        
        // Log significant offset changes
        if (hadOffset) {
            val offsetDiff = kotlin.math.abs(offsetMs - previousOffset)
            if (offsetDiff > 100) { // Log if offset changed by more than 100ms
                Timber.i("API-SYNC: Clock offset changed by ${offsetDiff}ms (old: ${previousOffset}ms, new: ${offsetMs}ms, raw: ${nextOffset}ms, RTT: ${roundTripMs}ms)")
            }
        }
        
        Timber.d("API-SYNC: Synced with server time - offset=${offsetMs}ms (raw=${nextOffset}ms, RTT=${roundTripMs}ms, samples=${offsetSamples.size})")
    }
}
