/*
 * Drives the customer's Compose screens (CustomerWorkspace and JournalComparisonScreen) against a
 * local BackendServer through real RaldazaApi calls. One RaldazaApi, a SessionController with a
 * MemorySessionStore, and a CustomerController are shared within each test, and the screens read
 * their state from these. Setup data is made either through the wizard UI or directly with
 * plantingGroup() inside runBlocking, and only then is content set. The helpers find nodes by
 * visible text or content description and wait on the semantics tree, because loads from the
 * server finish asynchronously.
 */
package id.raldaza.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import id.raldaza.api.FieldBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.customer.BlockDraft
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerDraft
import id.raldaza.queue.MemorySessionStore
import id.raldaza.session.SessionController
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer

/** The customer's workspace, wizard and comparison against the replacement server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerWorkspaceTest {
    /**
     * The Compose rule launches a plain ComponentActivity, so that activity has to be registered
     * first.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * ActivityAndResources is the outer rule, so the activity is registered and the resource
     * provider is installed before the Compose rule starts the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val server = BackendServer().apply { start() }
    private val api = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true)
    /**
     * The memory store keeps a session only for this test instance, so nothing carries over
     * between tests.
     */
    private val session = SessionController(api, MemorySessionStore())
    private val controller = CustomerController(api, session)
    /**
     * Holds -1 until the workspace's open-planting callback fires, and then holds the id it
     * passed.
     */
    private var opened = -1L

    /**
     * The API client is closed before the server stops, and this runs after every test.
     */
    @After fun stop() { api.close(); server.stop() }

    /**
     * Finds the one editable node whose text includes the label, scrolls it into view and types
     * into it. A second match at the same moment would make onNode fail.
     */
    private fun input(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
    private fun next() = compose.onNodeWithText("Lanjut").performClick()
    /**
     * Opens the dropdown whose content description is "Pilih " plus the label, waits up to 20
     * seconds for the option to show, then picks it and lets the UI settle before the next step.
     */
    private fun choose(label: String, option: String) {
        compose.onNodeWithContentDescription("Pilih $label").performScrollTo().performClick()
        waitText(option)
        compose.onNodeWithText(option).performClick()
        compose.waitForIdle()
    }
    /**
     * Matches on substrings, so a count such as "1 lahan" is found inside longer text.
     */
    private fun waitText(text: String) = compose.waitUntil(20000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A signed-in customer with one field holding a two-block planting group. */
    private fun plantingGroup() = runBlocking {
        session.register("Bu Sari", "081234567890", "rahasia123", "rahasia123", "test")
        var fieldId = 0L
        controller.saveField(FieldBody("Sawah", "32.01.01.1001", -6.5, 106.8)) { fieldId = it }
        val reporter = "${session.state.value.session!!.user.id}"
        // The reporter is the signed-in user's id written as a string. The two blocks, "helios" of
        // 10 and "non_helios" of 12, become two plantings in one group.
        controller.savePlantingGroup(CustomerDraft(name = "Padi A", fieldId = "$fieldId", cropId = "1", reporter = reporter, groupRequestId = "g-1", blocks = listOf(BlockDraft("helios", "10"), BlockDraft("non_helios", "12"))).groupBody())
        session.state.value.session!!
    }

    @Test fun addFieldFarmerAndPlantingGroupThroughTheWizard() {
        // Registration finishes before setContent, so the workspace first renders with a signed-in
        // session.
        runBlocking { session.register("Bu Sari", "081234567890", "rahasia123", "rahasia123", "test") }
        // The workspace's fourth callback records the planting id it is asked to open.
        compose.setContent { CustomerWorkspace(controller, session.state.collectAsState().value, {}, { opened = it }) }
        waitText("0 lahan")
        compose.onNodeWithContentDescription("Tambah lahan").performClick()
        // Pressing next with the name still empty should stop the wizard on its first step.
        next()
        // An empty required field shows its step's error.
        waitText("Isi nama lahan, maksimal 255 karakter.")
        input("Nama lahan", "Sawah Utara")
        next()
        // The region fields are chosen from the highest level down, one dropdown after another.
        choose("Provinsi", "Jawa Barat")
        choose("Kabupaten/kota", "Kabupaten Bogor")
        choose("Kecamatan", "Cibinong")
        choose("Desa/kelurahan", "Pakansari")
        next()
        input("Latitude", "-6.5")
        input("Longitude", "106.8")
        next()
        // The review step should show the chosen village before saving.
        waitText("Pakansari")
        compose.onNodeWithText("Simpan").performClick()
        waitText("1 lahan")

        compose.onNodeWithText("Tim").performClick()
        waitText("0 petani")
        compose.onNodeWithContentDescription("Tambah petani").performClick()
        input("Nama petani", "Pak Budi")
        input("Nomor HP", "081298765432")
        next()
        input("Password", "rahasia123")
        input("Ulangi password", "rahasia123")
        next()
        compose.onNodeWithText("Simpan").performClick()
        waitText("1 petani")

        compose.onNodeWithText("Tanaman").performClick()
        waitText("0 tanaman")
        compose.onNodeWithContentDescription("Tambah tanaman").performClick()
        compose.onNodeWithText("Sawah Utara").performClick()
        next()
        input("Nama tanaman", "Padi musim 1")
        // The crop is whichever one the controller loaded first, so the test does not depend on a
        // fixed crop name.
        compose.onNodeWithText(controller.state.value.crops.first().name).performScrollTo().performClick()
        next()
        compose.onNodeWithText("Keduanya (Komparasi 2 Blok)").performScrollTo().performClick()
        next()
        // The same label shows up again for the second block after the Non-Helios block is
        // selected. Only one of these inputs is on screen at a time, so input's single-node match
        // still holds.
        input("Luas blok (m²)", "100")
        compose.onNodeWithText("Blok Non-Helios").performScrollTo().performClick()
        input("Luas blok (m²)", "120")
        next()
        waitText("waktu tanam")
        next()
        waitText("Total luas")
        compose.onNodeWithText("Simpan").performClick()
        // A comparison of two blocks saves two plantings, which moves the count from 0 to 2.
        waitText("2 tanaman")
        compose.onAllNodesWithText("Gambaran")[0].performClick()
        // The first "Gambaran" button should open the first planting in the controller's list.
        assertEquals(controller.state.value.plantings.first().id, opened)
    }

    @Test fun statusChangeArchiveAndDelete() {
        plantingGroup()
        compose.setContent { CustomerWorkspace(controller, session.state.collectAsState().value, {}, {}, initialSection = "plantings") }
        waitText("2 tanaman")
        // The test waits for loading to finish so the clicks below act on a list that is no longer
        // changing.
        compose.waitUntil(8000) { !controller.state.value.busy }
        compose.onAllNodesWithText("Status")[0].performClick()
        waitText("Ubah status")
        compose.waitForIdle()
        compose.onNodeWithText("Panen").performClick()
        // Choosing "Panen" should set that planting's status to "panen" on the server and in the
        // controller's state.
        compose.waitUntil(8000) { controller.state.value.plantings.any { it.status == "panen" } }
        compose.onAllNodesWithText("Arsipkan")[0].performClick()
        compose.waitUntil(8000) { controller.state.value.plantings.any { it.status == "archived" } }
        compose.onAllNodesWithContentDescription("Opsi lainnya")[0].performClick()
        compose.onNodeWithText("Hapus").performClick()
        // Delete asks for confirmation, and only after "OK" does the list go from 2 plantings to
        // 1.
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(8000) { controller.state.value.plantings.size == 1 }
    }

    @Test fun comparisonShowsBothPlantingsCompleteReports() {
        val login = plantingGroup()
        val units = controller.state.value.plantings
        units.forEachIndexed { i, unit ->
            runBlocking {
                // Each planting gets one report with a new random UUID string and a note that
                // carries its index, and the report is then completed using the id the server
                // returned.
                val created = api.createReport(login.token, unit.id, UUID.randomUUID().toString(), notes = "Catatan blok $i")
                api.completeReport(login.token, created.data.id)
            }
        }
        val storage = StorageClient(platformEngine(), allowInsecure = true)
        // Both plantings go to the comparison screen with the first field and the login token, so
        // each planting's completed report note should appear.
        compose.setContent { JournalComparisonScreen(units, controller.state.value.fields.first(), login.token, "Asia/Jakarta", api, storage, {}, {}) }
        waitText("Catatan blok 0")
        waitText("Catatan blok 1")
    }
}
