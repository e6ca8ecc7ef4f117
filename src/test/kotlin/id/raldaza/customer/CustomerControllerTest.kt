/*
 * Drives CustomerController through a real RaldazaApi client against an in-process BackendServer,
 * signed in as a freshly registered customer. The api, session and controller are built per test
 * instance from one server, and stop closes them after each test. Each test runs inside customer,
 * which registers first so the controller and session share a token. After each controller call
 * the tests read the controller's state snapshot, covering: refresh gated by the team flag,
 * session loss on a revoked token, server validation errors kept per field key, and list reloads
 * after status changes and deletes.
 */
package id.raldaza.customer

import android.app.Application
import id.raldaza.api.FarmerBody
import id.raldaza.api.FieldBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.platformEngine
import id.raldaza.queue.MemorySessionStore
import id.raldaza.session.SessionController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer

/** CustomerController through RaldazaApi against the replacement server, signed in as a new customer. */
// Robolectric because OkHttp finds android.util.Log on the class path and needs it to work.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerControllerTest {
    /**
     * Started on construction; JUnit makes a new instance per test, so every test gets its own
     * server, and registering the same phone number each time does not clash.
     */
    private val server = BackendServer().apply { start() }
    /**
     * The session and controller below share this one client, so the token set by registration is
     * the one the controller's requests carry.
     */
    private val api = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true)
    private val session = SessionController(api, MemorySessionStore())
    private val controller = CustomerController(api, session)
    /**
     * A getter, so each read returns the controller's current state value rather than the value at
     * construction.
     */
    private val state get() = controller.state.value

    /**
     * Closes the client before stopping the server it talks to.
     */
    @After fun stop() { api.close(); server.stop() }

    private fun customer(test: suspend () -> Unit) = runBlocking {
        session.register("Bu Sari", "081234567890", "rahasia123", "rahasia123", "test")
        test()
    }

    /**
     * saveField hands the new id only to the callback; if the save failed id would stay 0, but the
     * assertTrue stops the test first.
     */
    private suspend fun field(): Long {
        var id = 0L
        assertTrue(controller.saveField(FieldBody("Sawah", "32.01.01.1001", -6.5, 106.8)) { id = it })
        return id
    }

    /**
     * CustomerDraft takes its ids as strings. The reporter is the signed-in user's id, and the !!
     * relies on customer having registered first.
     */
    private fun group(fieldId: Long, blocks: List<BlockDraft>) = CustomerDraft(
        name = "Padi musim 1", fieldId = "$fieldId", cropId = "1", reporter = "${session.state.value.session!!.user.id}", groupRequestId = "g-1", blocks = blocks,
    )

    /**
     * Saving a farmer already reloads state, so farmers, the team flag and provinces are filled
     * with no explicit refresh. Once the server's team flag is off, refresh clears farmers and the
     * flag without an error, while crops still load (five of them).
     */
    @Test fun refreshLoadsFarmersOnlyWhileTeamIsEnabled() = customer {
        assertTrue(controller.saveFarmer(FarmerBody("Pak Budi", "081298765432", "rahasia123", "rahasia123")))
        assertEquals(listOf("Pak Budi"), state.farmers.map { it.name })
        assertTrue(state.teamEnabled)
        assertEquals(listOf("Jawa Barat", "Jawa Tengah"), state.provinces.map { it.name })
        // regions asks the server for the regions under province code 32 and returns them directly
        // instead of putting them in state.
        assertEquals(listOf("Kabupaten Bogor", "Kabupaten Bandung"), controller.regions("32").map { it.name })
        server.teamEnabled = false
        controller.refresh()
        assertNull(state.error)
        assertTrue(state.farmers.isEmpty())
        assertFalse(state.teamEnabled)
        assertEquals(5, state.crops.size)
    }

    /**
     * Logging out on the api directly revokes the token without telling the session. The next
     * refresh must then clear the session and reset the controller to a default CustomerState.
     */
    @Test fun refreshWithRevokedTokenEndsTheSession() = customer {
        api.logout(session.state.value.session!!.token)
        controller.refresh()
        assertNull(session.state.value.session)
        assertEquals(CustomerState(), state)
    }

    @Test fun savesKeepServerValidationErrorsForTheWizardSteps() = customer {
        // The adm4 code 32.01 is shorter than the 32.01.01.1001 accepted elsewhere, so the server
        // refuses it and the error is kept under the single key adm4_code.
        assertFalse(controller.saveField(FieldBody("Sawah", "32.01", -6.5, 106.8)))
        assertEquals(setOf("adm4_code"), state.validation.keys)
        val fieldId = field()
        // A successful save clears the validation map left by the earlier failure.
        assertTrue(state.validation.isEmpty())
        assertTrue(controller.uploadFieldPhoto(fieldId, byteArrayOf(1, 2, 3)))
        assertNotNull(state.fields.single().photo_url)

        // Phone 12345 is refused, and the error lands under the phone key.
        assertFalse(controller.saveFarmer(FarmerBody("Pak Budi", "12345")))
        assertTrue("phone" in state.validation)

        // Both blocks lack an area. The server reports one error per block, keyed by block index,
        // and plantingErrorStep maps those keys to wizard step 2.
        val draft = group(fieldId, listOf(BlockDraft("helios"), BlockDraft("non_helios")))
        assertFalse(controller.savePlantingGroup(draft.groupBody()))
        assertEquals(setOf("blocks.0.area_m2", "blocks.1.area_m2"), state.validation.keys)
        assertEquals(2, plantingErrorStep(state.validation.keys))
        // The two descriptions differ only by a trailing space and letter case. After saving,
        // descriptionSuggestions for prefix ri expects them folded into one suggestion, Rice,
        // counted twice.
        val filled = draft.copy(blocks = draft.blocks.mapIndexed { i, block -> block.copy(area = "12.5", description = listOf("Rice ", "rice")[i]) })
        assertTrue(controller.savePlantingGroup(filled.groupBody()))
        assertEquals(listOf("helios", "non_helios"), state.plantings.map { it.block_type })
        assertEquals(listOf(DescriptionSuggestion("Rice", 2)), controller.descriptionSuggestions("plantings", 1, "ri"))
    }

    @Test fun statusChangeAndDeleteReloadTheLists() = customer {
        val fieldId = field()
        // One helios block with area 10. After saving, the field appears in
        // activeManagedPlantingByField, and it leaves that map once the status becomes panen.
        assertTrue(controller.savePlantingGroup(group(fieldId, listOf(BlockDraft("helios", "10"))).groupBody()))
        val planting = state.plantings.single()
        assertTrue(fieldId in state.activeManagedPlantingByField)

        assertTrue(controller.updatePlantingStatus(planting.id, "panen"))
        assertEquals("panen", state.plantings.single().status)
        assertFalse(fieldId in state.activeManagedPlantingByField)
        // The planting still says "tanam", so the server refuses the change as stale.
        assertFalse(controller.update(planting, "gagal"))
        assertNotNull(state.error)

        // A field with plantings is refused; once they are gone it is deleted.
        assertFalse(controller.deleteField(fieldId))
        // Deletes by collection name and id, then deletes the remaining field through the overload
        // that takes the Field itself.
        assertTrue(controller.delete("plantings", planting.id))
        assertTrue(controller.delete(state.fields.single()))
        assertTrue(state.fields.isEmpty() && state.plantings.isEmpty())
    }
}
