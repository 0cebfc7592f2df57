package app.server.time

import app.playback.PairedApp
import app.playback.waitFor
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NtpStandIn
import stubs.StandInServer

/** The clock takes its offset from NTP (the NTP stand-in) and from the server's time. */
@RunWith(RobolectricTestRunner::class)
class ClockSyncTest {
    private val device = PairedApp(StandInServer().start())
    private val clock = device.clock

    @After
    fun stop() = device.close()

    @Test
    fun theStartTakesTheClockOffsetFromNtp() {
        // The start again, now with the NTP servers up (the first start found none), an hour ahead of this device
        NtpStandIn(offsetMs = 3_600_000).use {
            device.app.onCreate()
            waitFor("the NTP sync") { clock.offsetFromNtp }
        }
        assertEquals(3_600_000.0, clock.offsetMs.toDouble(), 1_000.0)
    }

    @Test
    fun clockTakesItsOffsetFromTheServerTime() = runBlocking {
        device.graph.repositoryProvider.get().syncClock()

        assertTrue(clock.hasOffset)
        assertTrue(abs(clock.offsetMs) < 1_000)
        assertTrue(abs(clock.getNowMs() - System.currentTimeMillis()) < 1_000)
    }

    @Test
    fun serverTimesSetTheOffsetUnlessTheReplyWasSlowBeforeAnyNtpSync() {
        val now = System.currentTimeMillis()
        // A 300 ms round trip is too slow to trust while the clock has no NTP offset yet.
        clock.applyApiServerTime(serverTimeMs = now + 60_000, clientSendMs = now - 300, clientReceiveMs = now)
        assertFalse(clock.hasOffset)
        assertTrue(abs(clock.getNowMs() - System.currentTimeMillis()) < 1_000)

        // Server 5 s ahead, 100 ms round trip: offset 50 + 5000.
        clock.applyApiServerTime(serverTimeMs = now + 5_000, clientSendMs = now - 100, clientReceiveMs = now)
        assertEquals(5_050L, clock.offsetMs)
        assertTrue(abs(clock.getNowMs() - (System.currentTimeMillis() + 5_050)) < 1_000)
    }
}
