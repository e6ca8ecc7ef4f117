package id.raldaza.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import id.raldaza.android.BuildConfig
import id.raldaza.android.MainActivity
import id.raldaza.api.FarmerBody
import id.raldaza.api.FieldBody
import id.raldaza.api.PlantingBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.RegisterBody
import id.raldaza.api.platformEngine
import id.raldaza.platform.AndroidSessionStore
import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

/**
 * The app as the Android host starts it (RaldazaApplication, MainActivity, AndroidRaldazaApp),
 * talking to the replacement backend at its configured API URL, which the test build points at
 * this machine.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val server = BackendServer(URI(BuildConfig.API_URL).port).apply { start() }

    init {
        // A farmer's session stored on the device by an earlier run, with one planting to report on.
        runBlocking {
            val api = RaldazaApi(BuildConfig.API_URL, platformEngine(), allowInsecure = true)
            val owner = api.register(RegisterBody("Sari", "081234567890", "rahasia123", "rahasia123", "test")).token
            val field = api.saveField(owner, FieldBody("Lahan", "32.01.01.1001", -6.5, 106.8))
            val farmer = api.saveFarmer(owner, FarmerBody("Budi", "081298765432", "rahasia123", "rahasia123"))
            api.savePlanting(owner, PlantingBody(farmer.id, field.id, 1, "organic", LocalDate.now(ZoneId.of("Asia/Jakarta")).toString(), name = "Padi utara"))
            AndroidSessionStore(ApplicationProvider.getApplicationContext<Context>()).write(api.login("081298765432", "rahasia123", "test"))
        }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)

    @After fun stop() = server.stop()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The restored farmer's home, a planting's detail, and the report camera opened from it (no camera here). */
    @Test
    fun startRestoresTheStoredSessionAndTheDetailOpensTheCamera() {
        waitFor("Padi utara")
        compose.onNode(hasText("Padi utara")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Ambil foto tanaman")
        compose.onNode(hasText("Ambil foto tanaman")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Kamera belakang tidak tersedia")
    }
}
