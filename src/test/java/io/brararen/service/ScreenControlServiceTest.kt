package io.brararen.service

import android.content.Intent
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service, injected from the program's graph, runs in the foreground with its notification. */
@RunWith(RobolectricTestRunner::class)
class ScreenControlServiceTest {
    @Test
    fun startsInTheForegroundWithTheGraphsServices() {
        val controller = Robolectric.buildService(ScreenControlService::class.java, Intent()).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Singletons of the application graph, the same instances every consumer gets.
        val again = Robolectric.buildService(ScreenControlService::class.java).create().get()
        assertSame(service.screenStatusManager, again.screenStatusManager)
        assertSame(service.chargingStateMonitor, again.chargingStateMonitor)
        assertNotNull(service.playerSettingsRepository)
    }
}
