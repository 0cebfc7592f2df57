/*
 * Checks when SplashActivity starts MainActivity, using the paused main looper's clock. From the
 * launcher it starts MainActivity only after the delay, and as HOME it starts MainActivity during
 * create.
 */
package io.brararen

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The splash hands over to MainActivity after 2 s, at once when launched as HOME. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun handsOverAfterTwoSecondsOrAtOnceAsHome() {
        val launcher = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val app = shadowOf(launcher.get().application)
        // After 1 900 ms the delay has not yet run, and 200 ms more brings the clock to 2 100 ms,
        // past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900))
        assertNull(app.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // Here only create() runs, with no looper time, so the start must happen in onCreate.
        val home = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create()
        assertEquals(MainActivity::class.java.name, shadowOf(home.get().application).nextStartedActivity.component!!.className)
    }
}
