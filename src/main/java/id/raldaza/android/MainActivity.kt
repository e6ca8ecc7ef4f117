/*
 * Hosts the Compose app and turns each launch or re-delivered intent carrying the open_garden
 * extra into a bump of a counter passed to the UI. Because the counter is Compose state read
 * inside setContent, each bump recomposes AndroidRaldazaApp with the new value.
 */
package id.raldaza.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import id.raldaza.AndroidRaldazaApp

class MainActivity : ComponentActivity() {
    /**
     * This is a counter, not a flag, so a repeated request still produces a new value even when
     * the garden is already showing.
     */
    private var openGardenKey by mutableIntStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("open_garden", false)) {
            openGardenKey += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.getBooleanExtra("open_garden", false) == true) {
            openGardenKey += 1
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            AndroidRaldazaApp(
                applicationContext,
                BuildConfig.API_URL,
                BuildConfig.DEBUG,
                openGardenKey,
            )
        }
    }
}
