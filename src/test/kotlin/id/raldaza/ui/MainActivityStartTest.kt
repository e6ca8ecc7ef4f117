package id.raldaza.ui

import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import id.raldaza.android.BuildConfig
import id.raldaza.android.MainActivity
import id.raldaza.api.RaldazaApi
import id.raldaza.api.RegisterBody
import id.raldaza.api.platformEngine
import id.raldaza.platform.AndroidSessionStore
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        // A session stored on the device by an earlier run.
        runBlocking {
            val session = RaldazaApi(BuildConfig.API_URL, platformEngine(), allowInsecure = true)
                .register(RegisterBody("Sari", "081234567890", "rahasia123", "rahasia123", "test"))
            AndroidSessionStore(ApplicationProvider.getApplicationContext<Context>()).write(session)
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)

    @After fun stop() = server.stop()

    @Test
    fun startRestoresTheStoredSession() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("customer-navigation")).fetchSemanticsNodes().isNotEmpty() }
    }
}
