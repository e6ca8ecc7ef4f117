/*
 * Renders FieldHomeScreen against a BackendServer bound to a free local port, after registering a
 * customer and saving one field with a two-block planting group through CustomerController. The
 * screen is then driven with semantics actions. Selecting the field card must load both plantings,
 * pass the field id through onSelectField and report exactly one opened planting. Clicking the
 * other planting's treatment label must then report that planting's id. The server starts when the
 * test instance is built, and it is stopped together with the API client after the test.
 */
package id.raldaza.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import id.raldaza.api.FieldBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.customer.BlockDraft
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerDraft
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.MemorySessionStore
import id.raldaza.session.SessionController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer

/** The customer's field home against the replacement server: the field, its plantings, opening one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FieldHomeScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * RuleChain keeps ActivityAndResources outside the compose rule, so it is applied before the
     * activity launches and released after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val server = BackendServer().apply { start() }
    private val api = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true)
    private val session = SessionController(api, MemorySessionStore())
    private val controller = CustomerController(api, session)

    @After fun stop() { api.close(); server.stop() }

    @Test fun showsTheFieldsPlantingsAndOpensOne() {
        // Seeding happens before setContent, so the screen's first load already finds the field
        // and its plantings on the server.
        runBlocking {
            session.register("Bu Sari", "081234567890", "rahasia123", "rahasia123", "test")
            var fieldId = 0L
            // saveField reports success as a Boolean and hands the new id to the lambda, and the
            // draft below needs that id as text.
            assertTrue(controller.saveField(FieldBody("Sawah Timur", "32.01.01.1001", -6.5, 106.8)) { fieldId = it })
            // The two blocks have different types, and the stub server creates one planting per
            // block, which is why two plantings are expected after selecting the field.
            val draft = CustomerDraft(
                name = "Padi musim 1", fieldId = "$fieldId", cropId = "1", reporter = "${session.state.value.session!!.user.id}",
                groupRequestId = "g-1", blocks = listOf(BlockDraft("helios", "10"), BlockDraft("non_helios", "12")),
            )
            assertTrue(controller.savePlantingGroup(draft.groupBody()))
        }
        val opened = mutableListOf<Long>()
        // Held in Compose state so that onSelectField recomposes the screen with the new
        // selectedFieldId.
        var selected by mutableStateOf<Long?>(null)
        compose.setContent {
            val sessionState by session.state.collectAsState()
            FieldHomeScreen(
                controller, sessionState, PlantingsState(), api, StorageClient(platformEngine(), allowInsecure = true),
                { opened += it }, { _, _ -> }, {}, selectedFieldId = selected, onSelectField = { selected = it },
            )
        }
        // Fields load asynchronously, so the test waits for a non-empty list that is no longer
        // busy before touching the card.
        compose.waitUntil(10_000) { controller.state.value.fields.isNotEmpty() && !controller.state.value.busy }
        // The card may be outside the visible part of the scrollable list, so the list is scrolled
        // to it before it is clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sawah Timur"))
        compose.onNodeWithText("Sawah Timur").performSemanticsAction(SemanticsActions.OnClick)
        val plantings = controller.state.value.plantings
        assertEquals(2, plantings.size)
        assertEquals(plantings.first().field_id, selected)
        assertEquals(1, opened.size)
        // The selected field: its card and its plantings, each opening its journal.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Kembali ke daftar kebun"))
        // single() also checks that exactly one planting was opened, and the planting with the
        // other id is the one clicked next.
        val other = plantings.first { it.id != opened.single() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(treatmentName(other.category, other.treatment), substring = true))
        compose.onNodeWithText(treatmentName(other.category, other.treatment), substring = true).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(other.id, opened.last())
    }
}
