/*
 * Exercises pairing, device registration and stored API settings through repositories taken from
 * the application's dependency graph, with each test talking to its own local StandInServer.
 * Before each test the stores are cleared and the pairing-server URL is pointed at that server,
 * which is closed afterwards. The pairing tests call requestRegistrationCode() and then
 * checkRegistrationStatus(), reading the pending code straight from the registration DataStore.
 * The registration tests first store a base URL, screen id and token in the settings, then call
 * isDeviceRegistered().
 */
package layout.repository

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import app.playback.clearStores
import io.brararen.BrararenApplication
import io.brararen.domain.model.RegistrationStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Pairing, device registration, the start-up credential check and stored settings, on the program's graph. */
@RunWith(RobolectricTestRunner::class)
class RegistrationRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started server.
     */
    private val server = StandInServer().start()
    private val graph = ApplicationProvider.getApplicationContext<BrararenApplication>().generatedComponent() as AppComponentImpl
    private val settings = graph.apiSettingsRepositoryProvider.get()
    private val registration = graph.screenStatusRepositoryProvider.get()

    @Before
    fun setUp(): Unit = runBlocking {
        // Every test starts from empty stores, so codes or credentials left by an earlier test
        // cannot change its results.
        clearStores(context as BrararenApplication)
        // Pairing requests then go to this test's server.
        context.dataStore.edit { it[ApiSettingsRepository.PreferenceKeys.authServerUrlKey] = server.url }
    }

    @After
    fun tearDown() = server.close()

    /**
     * The pairing code currently held in the registration store, or null when none is held.
     */
    private fun storedCode() = runBlocking {
        context.registrationDataStore.data.first()[DeviceRegistrationRepository.PreferenceKeys.CURRENT_CODE_KEY]
    }

    @Test
    fun pairingCodeIsPolledUntilLinkedThenCredentialsAreStored() = runBlocking {
        val code = registration.requestRegistrationCode().getOrThrow().code
        // The returned code is the latest one the server issued.
        assertEquals(server.issuedCodes().last(), code)
        // Until the code is linked, polling reports Pending.
        assertEquals(RegistrationStatus.Pending, registration.checkRegistrationStatus().getOrThrow())

        val linked = server.linkCode(code)
        // Once the code is linked, polling completes with the screen id, token and name the server
        // assigned.
        assertEquals(
            RegistrationStatus.Completed("7", linked.token, "Screen 7"),
            registration.checkRegistrationStatus().getOrThrow()
        )
        // Completion also stores the CMS base URL, screen id and token in the settings and drops
        // the used code.
        val stored = settings.apiSettings.first()
        assertEquals(server.cmsBaseUrl, stored.baseUrl)
        assertEquals("7", stored.screenId)
        assertEquals(linked.token, stored.bearerToken)
        assertNull(storedCode())
    }

    @Test
    fun expiredCodeIsReplacedByANewOne() = runBlocking {
        val first = registration.requestRegistrationCode().getOrThrow().code
        server.expireCode(first)
        // An Expired answer clears the stored code, so the next request issues a different code,
        // which is stored in its place.
        assertEquals(RegistrationStatus.Expired, registration.checkRegistrationStatus().getOrThrow())
        assertNull(storedCode())

        val second = registration.requestRegistrationCode().getOrThrow().code
        assertNotEquals(first, second)
        assertEquals(second, storedCode())
        assertEquals(RegistrationStatus.Pending, registration.checkRegistrationStatus().getOrThrow())
    }

    @Test
    fun pollingKeepsTheCodeWhenTheServerFailsOrIsUnreachable() = runBlocking {
        val code = registration.requestRegistrationCode().getOrThrow().code
        // A 503 on this code's poll reads as Pending, not as a failure. Once the server is closed
        // the poll does fail, and in both cases the code stays stored.
        server.failNext("pairing/$code", 503)
        assertEquals(RegistrationStatus.Pending, registration.checkRegistrationStatus().getOrThrow())

        server.close()
        assertTrue(registration.checkRegistrationStatus().isFailure)
        assertEquals(code, storedCode())
    }

    @Test
    fun deviceDetailsAreSentToRegisterDeviceWhenNoScreenIdIsStored() = runBlocking {
        // A base URL and token are set but no screen id, so isDeviceRegistered() posts the device
        // details once and stores the screen id from the reply.
        val screen = server.createScreen("9", "Lobby")
        settings.setBaseUrl(server.cmsBaseUrl)
        settings.persistBearerToken(screen.token)

        assertTrue(registration.isDeviceRegistered())
        val sent = server.registrations.single()
        // Expects the model to fall back to Unknown when Build.MODEL is blank.
        assertEquals(Build.MODEL.ifBlank { "Unknown" }, sent["device_model"].asString)
        assertEquals("android", sent["platform"].asString)
        assertTrue(sent.has("device_id") && sent.has("total_ram_bytes") && sent.has("os_version"))
        assertEquals("9", settings.apiSettings.first().screenId)
    }

    @Test
    fun storedCredentialsAreCheckedAtStartAndKeptWhenTheCmsRefusesThem() = runBlocking {
        // With nothing stored, the device is not registered.
        assertFalse(registration.isDeviceRegistered())

        val screen = server.createScreen("7", "Screen 7")
        settings.setBaseUrl(server.cmsBaseUrl)
        settings.setScreenId("7")
        settings.persistBearerToken(screen.token)
        // With all three values stored the device counts as registered, and the empty
        // registrations list checked later shows that no details were posted while a screen id was
        // present.
        assertTrue(registration.isDeviceRegistered())

        // A 401 keeps the credentials: the device still counts as registered.
        server.revokeToken(screen.token)
        assertTrue(registration.isDeviceRegistered())
        // After the token is revoked, registerDeviceDetails() still posts nothing and the stored
        // token is kept.
        registration.registerDeviceDetails()
        assertTrue(server.registrations.isEmpty())
        assertEquals(screen.token, settings.apiSettings.first().bearerToken)
    }

    @Test
    fun settingsAndTokenPersistAcrossNewInstances() = runBlocking {
        // Each value is written through the graph's repository and read back through a separate
        // instance, so only what reached the DataStore can be seen.
        settings.setBaseUrl(server.cmsBaseUrl)
        settings.setScreenId("7")
        settings.updateScreenRotation(90)
        settings.persistBearerToken("token-1")
        // A repository built afresh, as after a restart
        with(ApiSettingsRepository(context).apiSettings.first()) {
            assertEquals(listOf(server.cmsBaseUrl, "7", 90, "token-1"), listOf(baseUrl, screenId, screenRotation, bearerToken))
        }
    }
}
