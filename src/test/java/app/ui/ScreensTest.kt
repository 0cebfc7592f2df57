package app.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.brararen.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.dataStore
import layout.repository.registrationDataStore
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    private val settings = ApiSettingsRepository(context)

    @Before
    fun setUp() {
        runBlocking {
            // The DataStores are process-wide; each test starts unpaired with the stand-in as pairing server.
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
            waitFor("a pairing code on screen") { server.issuedCodes().isNotEmpty() && shown(server.issuedCodes().last()) }
            server.linkCode(server.issuedCodes().last())
            waitFor("the player") { shown("No active layout") }
            assertFalse(shown("Pair this screen"))
        }
    }

    /** J5: a stored rotation of 90 degrees turns the whole UI; width and height are swapped. */
    @Test
    fun rotationSettingTurnsTheWholeUi() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
            val upright = compose.onNodeWithText("Pair this screen").fetchSemanticsNode().boundsInRoot
            assertTrue(upright.width > upright.height)
        }
        runBlocking { settings.updateScreenRotation(90) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
            val turned = compose.onNodeWithText("Pair this screen").fetchSemanticsNode().boundsInRoot
            assertTrue(turned.height > turned.width)
        }
    }
}
