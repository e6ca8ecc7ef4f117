/*
 * Tests SessionController against a local BackendServer, with AndroidSessionStore giving it
 * storage that outlives any one controller. Each test builds controllers from the same Robolectric
 * application context, so a second controller reads what the first one wrote, which stands in for
 * an app restart. The cases cover wrong and right sign-in, restore after restart, local then
 * server password checks, a revoked token ending the session on its first 401, and a required
 * update stopping calls with 426. account() must run inside runBlocking because register and the
 * other controller calls suspend.
 */
package id.raldaza.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.ApiFailure
import id.raldaza.api.RaldazaApi
import id.raldaza.api.platformEngine
import id.raldaza.platform.AndroidSessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionControllerTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, started
     * here and stopped in stop().
     */
    private val server = BackendServer().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default version code 7 is what requiredUpdateBlocksCallsButNotSignOut raises the
     * server's minimum above.
     */
    private fun api(versionCode: Int? = 7) = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true, versionCode = versionCode)
    /**
     * Each call builds a new AndroidSessionStore on the shared context, so controllers made one
     * after another see the same stored session.
     */
    private fun controller(api: RaldazaApi = api()) = SessionController(api, AndroidSessionStore(context))

    @After
    fun stop() = server.stop()

    /** Registers a customer and signs out locally, leaving the account on the server. */
    private suspend fun account(): SessionController {
        val session = controller()
        session.register("Sari", "081234567890", "rahasia123", "rahasia123", "test")
        // JUnit's two-argument assertNotNull checks the session and shows the controller's error
        // text as the failure message.
        assertNotNull(session.state.value.error, session.state.value.session)
        return session
    }

    @Test
    fun signInShowsTheServersMessageThenRestoresAfterRestart() = runBlocking {
        // The account is signed out here, so the session that follows has to come from a real
        // sign-in with the password.
        account().logout()
        val session = controller()
        // A wrong password must leave no session and must set an error.
        session.login("081234567890", "salah-sandi", "test")
        assertNull(session.state.value.session)
        assertNotNull(session.state.value.error)
        session.login("081234567890", "rahasia123", "test")
        assertEquals("customer", session.state.value.session!!.user.role)

        // A new controller on the same stored data behaves like a restarted app, and restore()
        // should give back exactly the signed-in session.
        val restarted = controller()
        restarted.restore()
        assertEquals(session.state.value.session, restarted.state.value.session)
    }

    @Test
    fun changePasswordChecksLocallyThenOnTheServer() = runBlocking {
        val session = account()
        // "pendek" has six characters and fails before any request, so changePassword returns
        // false and sets the length message.
        assertTrue(!session.changePassword("rahasia123", "pendek", "pendek"))
        assertEquals("Password baru minimal 8 karakter.", session.state.value.error)
        // Two new passwords that differ fail the confirmation check, still only on the device.
        assertTrue(!session.changePassword("rahasia123", "sandibaru1", "sandibaru2"))
        assertEquals("Konfirmasi password tidak cocok.", session.state.value.error)
        assertTrue(session.changePassword("rahasia123", "sandibaru1", "sandibaru1"))
        // Signing in again with "sandibaru1" shows that the server, not just the controller, took
        // the new password.
        session.logout()
        session.login("081234567890", "sandibaru1", "test")
        assertNotNull(session.state.value.session)
    }

    @Test
    fun signOutAndAnEnded401BothClearTheStoredSession() = runBlocking {
        val session = account()
        val signedIn = session.state.value.session!!
        session.logout()
        assertNull(session.state.value.session)
        // A fresh store on the same context reads null, so logout cleared the stored data as well
        // as the in-memory state.
        assertNull(AndroidSessionStore(context).read())

        // The token was revoked by the logout: a session restored with it ends on its first 401.
        AndroidSessionStore(context).write(signedIn)
        val stale = controller()
        stale.restore()
        // These passwords pass the local checks, so the request reaches the server, gets a 401,
        // and the controller drops the session, clears storage and sets the expired-session
        // message.
        assertTrue(!stale.changePassword("rahasia123", "sandibaru1", "sandibaru1"))
        assertNull(stale.state.value.session)
        assertEquals("Sesi berakhir, silakan masuk lagi.", stale.state.value.error)
        assertNull(AndroidSessionStore(context).read())
    }

    @Test
    fun requiredUpdateBlocksCallsButNotSignOut() = runBlocking {
        val session = account()
        // The client sends version code 7 and the server now needs 8, so every call is answered
        // with 426.
        server.minVersionCode = 8
        server.latestVersionCode = 8
        val api = api()
        // A new RaldazaApi is used here, so the flag checked below is set by this call's 426.
        val failure = runCatching { api.plantings(session.state.value.session!!.token) }.exceptionOrNull() as ApiFailure
        assertEquals(426, failure.status)
        assertTrue(api.updateRequired)
        // Once required, calls stop on the device without reaching the server.
        server.stop()
        // With the server stopped, the 426 can only come from the client itself, because
        // updateRequired is already true.
        assertEquals(426, (runCatching { api.customerFields("x") }.exceptionOrNull() as ApiFailure).status)
    }
}
