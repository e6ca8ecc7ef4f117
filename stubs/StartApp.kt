// Stand-in for the Android host, used by the README's start command: starts the replacement backend
// on the port of the app's API URL (BuildConfig.API_URL), then the app as Android starts it
// (RaldazaApplication, then MainActivity) under Robolectric, and writes what the screen shows to
// target/start.png. Build with -Dapp.apiUrl=http://127.0.0.1:PORT/api/v1/ -Dapp.debug=true.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import id.raldaza.android.BuildConfig
import id.raldaza.android.MainActivity
import java.io.File
import java.net.URI
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val port = URI(BuildConfig.API_URL).port.also {
        require(it > 0) { "Build with -Dapp.apiUrl=http://127.0.0.1:PORT/api/v1/ -Dapp.debug=true" }
    }
    private val server = BackendServer(port).apply { start() }

    init {
        // The host installs the manifest's content provider, which Robolectric leaves out.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "id.raldaza.android.resources.AndroidContextProvider")
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.mainClock.advanceTimeBy(3_000)
        app.waitForIdle()
        val screen = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Backend on ${BuildConfig.API_URL}; the app's first screen is in target/start.png")
        server.stop()
    }
}
