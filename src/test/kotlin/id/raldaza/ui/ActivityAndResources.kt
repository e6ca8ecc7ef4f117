package id.raldaza.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Goes outside a Compose rule on ComponentActivity. It registers that activity (ui-test-manifest's
 * manifest isn't merged here) and starts the compose resources' AndroidContextProvider that the
 * app's manifest declares, which Robolectric leaves uninstalled.
 */
val ActivityAndResources = TestRule { base, _ ->
    object : org.junit.runners.model.Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "id.raldaza.android.resources.AndroidContextProvider")
            base.evaluate()
        }
    }
}
