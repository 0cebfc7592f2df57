package app.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import app.playback.PairedApp
import app.playback.clearStores
import app.playback.endProgram
import io.brararen.BrararenApplication
import io.brararen.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.dataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The screens as MainActivity shows them, against the stand-in pairing server and CMS. */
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
        // Each test starts unpaired with the stand-in as pairing server.
        clearStores(context as BrararenApplication)
        runBlocking {
            context.dataStore.edit { it[ApiSettingsRepository.PreferenceKeys.authServerUrlKey] = server.url }
        }
    }

    @After
    fun tearDown() {
        endProgram(context as BrararenApplication)
        server.close()
    }

    private val graph get() = (context as BrararenApplication).generatedComponent() as AppComponentImpl

    /** A paired screen 7 at the stand-in; the CMS has nothing for it yet (204). */
    private fun paired() = server.createScreen("7", "Lobby").also { screen ->
        runBlocking {
            settings.setBaseUrl(server.cmsBaseUrl)
            settings.setScreenId(screen.screenId)
            settings.persistBearerToken(screen.token)
        }
    }

    /** A long press on the player screen, the way into layout management. */
    private fun longPressThePlayer() = compose.onAllNodes(isRoot()).onFirst().performTouchInput { longClick() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper on (the view models' delays included) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** An unpaired device starts at registration, a paired one at the player. */
    @Test
    fun startScreenIsRegistrationUntilPairedThenThePlayer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the registration screen") { shown("Pair this screen") }
        }
        paired()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the player") { shown("No active layout") }
            assertFalse(shown("Pair this screen"))
        }
    }

    /** The pairing code is shown, and once it is linked the player replaces it. */
    @Test
    fun registrationShowsTheCodeAndLeavesForThePlayerOnceLinked() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("a pairing code on screen") { server.issuedCodes().any { shown(it) } }
            assertTrue(shown("Enter the code at ${server.url}/pairing/link"))   // the server that issued it
            server.linkCode(server.issuedCodes().first { shown(it) })
            waitFor("the player") { shown("No active layout") }
            assertFalse(shown("Pair this screen"))
        }
    }

    /** An expired code is replaced twice; then the screen asks for a restart and requests no more codes. */
    @Test
    fun expiredCodesAreReplacedTwiceThenPairingStops() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the last code to expire") {
                server.issuedCodes().filter { shown(it) }.forEach { server.expireCode(it) }
                shown("The pairing code expired")
            }
            assertEquals(3, server.issuedCodes().size)
        }
    }

    /** A stored rotation of 90 degrees turns the whole UI; width and height are swapped. */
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

    /** The settings screen, reached from the player through the layout screen, shows the stored settings; the token only on request. */
    @Test
    fun apiSettingsScreenShowsTheStoredSettings() {
        val screen = paired()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the player") { shown("No active layout") }
            longPressThePlayer()
            waitFor("the layout screen") { shown("Settings") }
            compose.onNodeWithText("Settings").performClick()
            waitFor("the settings") { shown("${server.cmsBaseUrl}screens/7/display") }
            assertTrue(shown("API Settings") && shown(server.url) && shown("✓ Configured"))
            assertFalse(shown(screen.token))
            compose.onNodeWithContentDescription("Show token").performScrollTo().performClick()
            waitFor("the token") { shown(screen.token) }
            compose.onNodeWithContentDescription("Back").performClick()
            waitFor("the way back") { shown("Open Player") && !shown("API Settings") }
        }
    }

    /**
     * A long press on the player opens the layout screen, which lists the
     * stored layouts; Delete removes one, and Reload (the bundled file), Sync (the CMS) and Activate
     * each make a layout with content active, which takes the screen back to the player, playing
     * every zone of that layout.
     */
    @Test
    fun layoutScreenManagesLayoutsAndOpensThePlayer() {
        val paired = PairedApp(server) // paired with screen 7 and online, as a playing device is
        val layouts = paired.layoutRepository
        fun active() = runBlocking { layouts.getActiveLayout().first()?.name }
        val players = graph.zonePlayerHolder.get()
        fun playsEveryZone() = runBlocking { layouts.getActiveLayout().first() }?.let { layout ->
            players.currentLayout.value?.id == layout.id && layout.zones.all { players.zonePlayers.value[it.id]?.currentContent?.value != null }
        } == true
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                fun webViews(view: View = activity.window.decorView): List<WebView> =
                    if (view is WebView) listOf(view) else (view as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()
                fun untilPlayer(action: () -> Unit) {
                    longPressThePlayer()
                    // With no active layout the screen stays and syncs once from the CMS by itself.
                    waitFor("the first sync") { shown("Loaded! Preloading videos") }
                    action()
                    waitFor("every zone of the active layout playing") { !shown("Open Player") && webViews().isNotEmpty() && playsEveryZone() }
                }
                waitFor("the player") { shown("No active layout") }
                untilPlayer { compose.onNodeWithText("Reload").performClick() }
                assertEquals("Local Layout", active())

                runBlocking { layouts.setActiveLayout("") } // none active, as after deleting the active one
                // The long press on a playing layout reaches its zones too, which take it as a WebView does on a
                // device (under Robolectric a WebView has no frame of its own, so the view holding it takes it here).
                var touched = false
                webViews().forEach { (it.parent as View).setOnTouchListener { _, _ -> touched = true; true } }
                untilPlayer {
                    server.exampleContent("7")
                    compose.onNodeWithText("Sync").performClick()
                }
                assertTrue(touched)
                assertEquals("Example layout", active())
                // Over a playing layout the layout screen goes straight back to the player, whose items go on changing.
                longPressThePlayer()
                fun item() = players.zonePlayers.value["101"]?.currentContent?.value?.title
                waitFor("the example's video") { !shown("Open Player") && item() == "Example video" }
                waitFor("the example's image after it") { item() == "Example image" }

                server.clearDisplay("7")
                runBlocking { layouts.setActiveLayout("") }
                untilPlayer {
                    waitFor("both layouts") { shown("Local Layout - 2 zones") && shown("Example layout - 2 zones") }
                    compose.onAllNodes(hasText("Delete") and hasAnySibling(hasText("Example layout", substring = true))).onFirst().performScrollTo().performClick()
                    waitFor("the deletion") { shown("Layout deleted") && !shown("Example layout") }
                    compose.onNodeWithText("Activate").performClick()
                }
                assertEquals("Local Layout", active())
                // The new player is the only screen left: Back leaves the app, not to an earlier player or screen.
                activity.onBackPressedDispatcher.onBackPressed()
                assertTrue(activity.isFinishing)
            }
        } finally {
            paired.close()
        }
    }

    /** With debugging on at the CMS each zone shows the debug panel; Test captures a test error and Send delivers it. */
    @Test
    fun debugPanelCapturesAndSendsATestError() {
        PairedApp(server) // paired with screen 7 and online, so the first heartbeat finds the content and syncs it
        server.exampleContent("7")
        val example = File("stubs/example/display.json").readText()
            .replace("\"debug_enabled\": false, \"record_error_logs\": false", "\"debug_enabled\": true, \"record_error_logs\": true")
            .replace("\"url\": \"", "\"url\": \"${server.url}/example/")
        server.setDisplay("7", example)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the debug panel") { shown("SYNC DEBUG - Screen") }
            compose.onAllNodesWithText("Test").onFirst().performClick()
            val logs = graph.errorLogDaoProvider.get()
            waitFor("the test error kept on the device") { runBlocking { logs.getPendingLogs() }.any { it.errorType == "test_error" } }
            assertFalse(server.errorLogs.any { it["errorType"].asString == "test_error" })
            compose.onAllNodesWithText("Send").onFirst().performClick()
            waitFor("the test error at the CMS") { server.errorLogs.any { it["errorType"].asString == "test_error" } }
        }
    }
}
