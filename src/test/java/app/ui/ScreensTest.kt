package app.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.brararen.BrararenApplication
import io.brararen.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.dataStore
import layout.repository.registrationDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The screens as MainActivity shows them, against the stand-in pairing server and CMS (J4, J5, J6). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInServer().start()
    // The program's own settings repository (the graph's singleton, which keeps the token in memory)
    private val settings get() = (context as BrararenApplication).apiSettingsRepository

    @Before
    fun setUp() {
        // The DataStores are process-wide; each test starts unpaired with the stand-in as pairing server.
        runBlocking {
            settings.clearSettings()
            context.registrationDataStore.edit { it.clear() }
            context.dataStore.edit { it[ApiSettingsRepository.PreferenceKeys.authServerUrlKey] = server.url }
        }
    }

    @After
    fun tearDown() = server.close()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper on (the view models' delays included) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** J4: an unpaired device starts at registration, a paired one at the player. */
    @Test
    fun startScreenIsRegistrationUntilPairedThenThePlayer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
        }
        val screen = server.createScreen("7", "Lobby")
        runBlocking {
            settings.setBaseUrl(server.cmsBaseUrl)
            settings.setScreenId(screen.screenId)
            settings.persistBearerToken(screen.token)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the player") { shown("No active layout") }
            assertFalse(shown("Pair this screen"))
        }
    }

    /** J6: the pairing code is shown, and once it is linked the player replaces it. */
    @Test
    fun registrationShowsTheCodeAndLeavesForThePlayerOnceLinked() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("a pairing code on screen") { server.issuedCodes().any { shown(it) } }
            server.linkCode(server.issuedCodes().first { shown(it) })
            waitFor("the player") { shown("No active layout") }
            assertFalse(shown("Pair this screen"))
        }
    }

    /** J5: a stored rotation of 90 degrees turns the whole UI; width and height are swapped. */
    @Test
    fun rotationSettingTurnsTheWholeUi() {
        var upright = Rect.Zero
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
            upright = compose.onNodeWithText("Pair this screen").fetchSemanticsNode().boundsInRoot
        }
        runBlocking { settings.updateScreenRotation(90) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
            val turned = compose.onNodeWithText("Pair this screen").fetchSemanticsNode().boundsInRoot
            assertEquals(upright.width, turned.height, 0.5f)
            assertEquals(upright.height, turned.width, 0.5f)
        }
    }
}
