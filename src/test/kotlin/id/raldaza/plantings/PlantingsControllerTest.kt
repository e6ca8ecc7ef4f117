/*
 * Tests PlantingsController with a signed-in BackendFixture and a SqlPlantingCache on the app
 * database. The list test first fills the cache through a successful refresh. It then points a
 * second controller, sharing the same session and cache, at an address nothing is expected to
 * answer, so that controller's refresh falls back to the cached rows and flags them. The detail
 * test opens a planting, deletes it on the server, and expects refreshDetail to drop it from the
 * detail, the list and the cache.
 */
package id.raldaza.plantings

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.RaldazaApi
import id.raldaza.api.platformEngine
import id.raldaza.platform.androidDatabase
import id.raldaza.queue.BackendFixture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlantingsControllerTest {
    private val backend = BackendFixture()
    private val cache = SqlPlantingCache(ApplicationProvider.getApplicationContext<Context>().androidDatabase())
    private val plantings = PlantingsController(backend.api, backend.session, cache)

    @After fun stop() = backend.stop()

    @Test
    fun listRefreshesAndFallsBackToTheCacheOffline() = runBlocking {
        val planting = backend.planting()
        plantings.refresh()
        assertEquals(listOf(planting.id), plantings.state.value.plantings.map { it.id })
        assertFalse(plantings.state.value.fromCache)
        // Requests to port 1 on loopback are expected to fail. The error shown is the controller's
        // no-connection message, while the rows come from the cache filled just above.
        val offline = PlantingsController(RaldazaApi("http://127.0.0.1:1/api/v1/", platformEngine(), true), backend.session, cache)
        offline.refresh()
        assertEquals(listOf(planting.id), offline.state.value.plantings.map { it.id })
        assertTrue(offline.state.value.fromCache)
        assertEquals("Tidak ada koneksi. Periksa jaringan lalu coba lagi.", offline.state.value.error)
    }

    @Test
    fun openedDetailThatIsGoneIsRemoved() = runBlocking {
        val planting = backend.planting()
        // Loads the list first, with the session and its epoch passed in directly, so openDetail
        // can find the planting.
        plantings.load(backend.session.state.value.session, backend.session.state.value.epoch, null)
        plantings.openDetail(planting.id)
        assertEquals(planting.id, plantings.state.value.detail?.id)
        backend.api.deleteCustomerData(backend.login.token, "plantings", planting.id)
        plantings.refreshDetail(planting.id)
        assertNull(plantings.state.value.detail)
        assertEquals("Tanaman tidak ditemukan atau tidak dapat diakses.", plantings.state.value.detailError)
        // Joins the in-memory list with the owner's cached list so one assertion shows both are
        // empty. The !! expects the cache still to hold an entry, just an empty one.
        assertEquals(emptyList<Long>(), plantings.state.value.plantings.map { it.id } + cache.read(backend.owner)!!.map { it.id })
    }
}
