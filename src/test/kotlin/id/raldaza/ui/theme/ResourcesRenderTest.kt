/*
 * Renders a crop image and themed text inside RaldazaTheme with Robolectric's native graphics. It
 * then checks that the image decodes to the expected pixels and that each theme font weight
 * measures a different width than the default family. Composition fills crop and widths as side
 * effects, so the assertions read them only after setContent has run.
 */
package id.raldaza.ui.theme

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import id.raldaza.ui.ActivityAndResources
import id.raldaza.resources.Res
import id.raldaza.resources.crop_rice
import org.jetbrains.compose.resources.imageResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourcesRenderTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)

    @Test fun cropImageAndThemeFontsLoadFromTheAssets() {
        val widths = mutableListOf<Pair<Int, Int>>()
        // Assigned inside composition, so it can be read only after setContent.
        lateinit var crop: ImageBitmap
        compose.setContent {
            RaldazaTheme {
                Column {
                    crop = imageResource(Res.drawable.crop_rice)
                    Image(crop, contentDescription = "Padi")
                    Text("Padi", style = MaterialTheme.typography.titleLarge)
                    // A font that fails to load falls back silently to the default one, so each
                    // weight must measure differently from the default font.
                    val measurer = rememberTextMeasurer()
                    listOf(FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold, FontWeight.ExtraBold).forEach {
                        val style = MaterialTheme.typography.bodyLarge.copy(fontWeight = it)
                        // Each pair is the width of "Raldaza" in the theme's font and its width in
                        // FontFamily.Default at the same weight.
                        widths += measurer.measure("Raldaza", style).size.width to measurer.measure("Raldaza", style.copy(fontFamily = FontFamily.Default)).size.width
                    }
                }
            }
        }
        compose.onNodeWithText("Padi").assertIsDisplayed()
        compose.onNodeWithContentDescription("Padi").assertIsDisplayed()
        // The placeholder art is a green disc on a transparent square.
        val pixels = crop.toPixelMap()
        assertEquals(64, pixels.width)
        // The centre pixel, [32, 32] for the 64-pixel image, must be the disc colour.
        assertEquals(Color(0xFF7EE0A8), pixels[pixels.width / 2, pixels.height / 2])
        // The corner pixel lies outside the disc, so its alpha must be 0.
        assertEquals(0f, pixels[0, 0].alpha)
        // A weight whose font did not load would measure the same as the default font and fail
        // here.
        widths.forEach { (theme, default) -> assertNotEquals(default, theme) }
    }
}
