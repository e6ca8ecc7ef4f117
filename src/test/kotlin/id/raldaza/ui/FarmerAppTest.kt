/*
 * Runs the whole RaldazaApp as a farmer against a local BackendServer, with Android-backed session
 * storage, a SQL planting cache and a ReportQueue whose media lives under noBackupFilesDir.
 * farmer() uses the API directly to seed a customer, a field, a farmer and three plantings, then
 * signs in as the farmer. After that, show() sets the content. The capture slot is replaced with
 * code that writes a small file and adds it to the planting's draft, so no camera is involved.
 * waitFor() and tap() poll the semantics tree and print it if they time out.
 */
package id.raldaza.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.FarmerBody
import id.raldaza.api.FieldBody
import id.raldaza.api.PlantingBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.RegisterBody
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.capture.CapturedPhoto
import id.raldaza.platform.AndroidSessionStore
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.SqlPlantingCache
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import id.raldaza.ui.onboarding.OnboardingController
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer

/** The farmer's screens in RaldazaApp against the replacement server; the camera is a given file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FarmerAppTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = BackendServer().apply { start() }
    private val api = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true)
    /**
     * AndroidSessionStore and the queue's database come from the same Robolectric context, so the
     * app's controllers all read the same stored data.
     */
    private val session = SessionController(api, AndroidSessionStore(context))
    private val queue = ReportQueue(context.androidDatabase(), JavaPrivateMediaStore(File(context.noBackupFilesDir, "media")))

    @After fun stop() { api.close(); server.stop() }

    // A customer's field with the farmer's two daily plantings and a journal one; then the farmer signs in.
    private fun farmer() = runBlocking {
        val customer = api.register(RegisterBody("Sari", "081234567890", "rahasia123", "rahasia123", "test"))
        val field = api.saveField(customer.token, FieldBody("Lahan Utara", "32.01.01.1001", -6.5, 106.8))
        val farmer = api.saveFarmer(customer.token, FarmerBody("Pak Budi", "081298765432", "rahasia123", "rahasia123"))
        // Today's date comes from the Asia/Jakarta zone, not the host's default zone.
        val today = LocalDate.now(ZoneId.of("Asia/Jakarta")).toString()
        api.savePlanting(customer.token, PlantingBody(farmer.id, field.id, 1, "organic", today, name = "Padi utara"))
        api.savePlanting(customer.token, PlantingBody(farmer.id, field.id, 2, "organic", today, name = "Jagung selatan"))
        api.savePlanting(customer.token, PlantingBody(farmer.id, field.id, 1, "organic", today, name = "Kedelai jurnal", journal = true))
        // login replaces the customer session with the farmer's, and the app opens as that farmer.
        session.login("081298765432", "rahasia123", "test")
    }

    private fun show() {
        val plantings = PlantingsController(api, session, SqlPlantingCache(context.androidDatabase()))
        // Onboarding is completed before the content is set.
        val onboarding = OnboardingController().apply { completeOnboarding() }
        compose.setContent {
            RaldazaApp(session, "test", plantings, StorageClient(platformEngine(), true), queue, null, onboarding, api, capture = { planting, _, onDone ->
                LaunchedEffect(planting.id) {
                    val owner = session.state.value.session!!.user.id
                    val file = File(context.noBackupFilesDir, "media/captures/$owner/p${planting.id}.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(-1, -40, 7)) }
                    queue.addPhotoToDraft(owner, planting, CapturedPhoto(owner, file.path, Clock.System.now().toString()))
                    onDone()
                }
            })
        }
    }

    /**
     * If the wait fails, the semantics tree is printed and the error is thrown again, so the log
     * shows what the screen held.
     */
    private fun waitFor(text: String) = try {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString(100))
        throw e
    }

    // Scrolls the screen's list to the text (once it has loaded) and clicks it.
    private fun tap(text: String) {
        try {
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() || runCatching {
                    if (compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty()) {
                        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
                    }
                    compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
                }.getOrDefault(false)
            }
            // onNode needs exactly one node with this exact text, and the click is sent as the
            // OnClick semantics action.
            compose.onNode(hasText(text)).performSemanticsAction(SemanticsActions.OnClick)
        } catch (e: Throwable) {
            println(compose.onRoot().printToString(100))
            throw e
        }
    }

    @Test fun homeListsThePlantingsAndAPhotoReportIsSubmittedThenQueued() {
        farmer()
        show()
        waitFor("Padi utara")
        // Scrolling to the second planting and to "Belum ada laporan" shows that the home list
        // holds both daily plantings and the report state.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Jagung selatan", substring = true))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Belum ada laporan"))
        tap("Padi utara")
        tap("Ambil foto tanaman")
        tap("Kirimkan Laporan")
        // The test waits until the submit button disappears before going back to the home list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kirimkan Laporan")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Kembali").performSemanticsAction(SemanticsActions.OnClick)
        // The submitted report should now show on the home list as waiting to be sent.
        waitFor("menunggu dikirim")
    }

    // A draft held by an upload can't lose a photo: the screen shows why instead of crashing.
    @Test fun removingAPhotoFromADraftInProcessShowsTheReason() {
        farmer()
        show()
        tap("Padi utara")
        tap("Ambil foto tanaman")
        waitFor("Kirimkan Laporan")
        // first() takes the current job list, and single() requires exactly one draft. Claiming it
        // marks it as in process, so the photo removal below is refused.
        runBlocking { val owner = session.state.value.session!!.user.id; queue.claim(owner, queue.jobs(owner).first().single().uuid) }
        compose.onNodeWithContentDescription("Hapus foto 1").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Laporan sedang diproses. Coba lagi.")
    }

    @Test fun journalNoteWithAPhotoThenTheDraftIsDiscarded() {
        farmer()
        show()
        tap("Kedelai jurnal")
        tap("Catat perkembangan")
        // The journal note screen has one editable field, which takes the text.
        compose.onNode(hasSetTextAction()).performTextInput("Daun baru")
        // The photo button starts the replaced capture, which adds one photo to the draft, so the
        // label should change to 1/5.
        tap("Foto (0/5)")
        waitFor("Foto terlampir (1/5)")
        tap("Hapus draf")
        // Once the draft is discarded, the attached-photo text must be gone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Foto terlampir", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
