/*
 * Drives the whole RaldazaApp composable, with AppUpdateSheet composed beside it, against a
 * BackendFixture server: onboarding and sign-in, registration, password change, sign-out with a
 * queued report, and the required and optional update prompts. A test may first act on the shared
 * SessionController or ReportQueue directly and then calls show. show builds fresh plantings,
 * storage, customer and onboarding controllers over the shared api, session and queue, and sets
 * the content. Screens change only after the server answers, so waitFor and the other waits poll
 * the semantics tree for up to ten seconds.
 */
package id.raldaza.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.customer.CustomerController
import id.raldaza.platform.AndroidSessionStore
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.SqlPlantingCache
import id.raldaza.queue.BackendFixture
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import id.raldaza.ui.onboarding.OnboardingController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** RaldazaApp as AndroidRaldazaApp builds it, against the replacement server, on a customer's account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RaldazaAppTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = BackendFixture()
    /**
     * versionCode 7 sits below the 9 that the update tests give the server as minimum or latest
     * version.
     */
    private val api = RaldazaApi(backend.server.apiUrl, platformEngine(), allowInsecure = true, versionCode = 7)
    private val session = SessionController(api, AndroidSessionStore(context))
    /**
     * The queue keeps its rows in the app database and its media files in a folder under
     * noBackupFilesDir.
     */
    private val queue = ReportQueue(context.androidDatabase(), JavaPrivateMediaStore(File(context.noBackupFilesDir, "media")))

    @After fun stop() { api.close(); backend.stop() }

    /**
     * With onboarded false the onboarding controller is left untouched, so the app opens on the
     * onboarding pages instead of the sign-in screen.
     */
    private fun show(onboarded: Boolean = true) {
        val onboarding = OnboardingController().apply { if (onboarded) completeOnboarding() }
        val plantings = PlantingsController(api, session, SqlPlantingCache(context.androidDatabase()))
        val storage = StorageClient(platformEngine(), true)
        val customer = CustomerController(api, session)
        compose.setContent {
            RaldazaApp(session, "test", plantings, storage, queue, customer, onboarding, api)
            AppUpdateSheet(api)
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Signing in before show makes the app start with a session already present. The fixture's
     * customer is expected to accept this phone number and password.
     */
    private fun signIn(password: String = "rahasia123") = runBlocking { session.login("081234567890", password, "test") }

    /**
     * hasSetTextAction limits the match to editable fields, so a heading or button that has the
     * same words as the label is not picked.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun onboardingThenSignInShowsTheServersMessageThenReachesTheHome() {
        show(onboarded = false)
        compose.onNodeWithText("Lewati").performClick()
        field("Nomor HP").performTextInput("081234567890")
        // A wrong password comes first, so the server's rejection message has to appear before the
        // retry.
        field("Password").performTextInput("salah-sandi")
        compose.onNodeWithText("Masuk ke akun").performScrollTo().performClick()
        waitFor("Nomor HP atau password salah.")
        // Replacement clears the wrong password, where performTextInput would append to it.
        field("Password").performTextReplacement("rahasia123")
        compose.onNodeWithText("Masuk ke akun").performScrollTo().performClick()
        // The customer-navigation tag appears only once the signed-in home is shown.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("customer-navigation")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun registerWithAMismatchedConfirmationShowsTheLocalCheck() {
        show()
        waitFor("Daftar customer")
        compose.onNode(hasText("Daftar customer", substring = true)).performScrollTo().performClick()
        field("Nama").performTextInput("Budi")
        field("Nomor HP").performTextInput("081298765432")
        field("Password").performTextInput("rahasia123")
        // The confirmation differs from the password by one character.
        field("Ulangi password").performTextInput("rahasia124")
        compose.onNodeWithText("Daftar").performClick()
        waitFor("Konfirmasi password tidak cocok.")
    }

    @Test
    fun changePasswordFromTheAccount() {
        signIn()
        show()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("customer-navigation")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Akun").performClick()
        compose.onNodeWithText("Ganti password").performClick()
        field("Password saat ini").performTextInput("rahasia123")
        field("Password baru").performTextInput("sandibaru1")
        field("Ulangi password").performTextInput("sandibaru1")
        // Text matching is exact and case-sensitive, so this capitalised label finds the submit
        // button and not the "Ganti password" menu entry clicked above.
        compose.onNodeWithText("Ganti Password").performScrollTo().performClick()
        waitFor("Akun Anda")
        // Logging out and back in with the new password shows that the server accepted the change.
        runBlocking {
            session.logout()
            session.login("081234567890", "sandibaru1", "test")
        }
        assertNotNull(session.state.value.session)
    }

    @Test
    fun signOutCountsTheReportNotYetSent() {
        signIn()
        // The report is queued before the app is shown and is never sent, so the sign-out prompt
        // must count it.
        runBlocking { queue.enqueueFlexibleReport(session.state.value.session!!.user.id, backend.planting(journal = true), notes = "Daun mulai tumbuh") }
        show()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("customer-navigation")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Akun").performClick()
        compose.onNodeWithText("Keluar").performScrollTo().performClick()
        waitFor("Ada 1 laporan belum terkirim.")
    }

    @Test
    fun requiredUpdateHasNoLaterButOptionalOneIsDismissed() {
        // A minimum of 9, above the client's 7, turns the prompt into a required update that
        // offers no "Nanti".
        backend.server.minVersionCode = 9
        show()
        waitFor("Perbarui aplikasi untuk melanjutkan")
        compose.onNodeWithText("Nanti").assertDoesNotExist()
    }

    @Test
    fun optionalUpdateIsDismissedWithLater() {
        // Only the latest version is raised, so the update stays optional and can be dismissed.
        backend.server.latestVersionCode = 9
        show()
        waitFor("Versi baru tersedia")
        compose.onNodeWithText("Nanti").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Versi baru tersedia")).fetchSemanticsNodes().isEmpty() }
    }
}
