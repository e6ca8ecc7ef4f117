/*
 * Checks OnboardingScreen's page flow against RaldazaOnboardingPages.list. Lanjutkan moves through
 * the first three pages, the third page hides Lewati and finishes with Mulai Masuk, and Lewati
 * finishes straight from the first page. The done counter shows that onDone fires once and not
 * before the end.
 */
package id.raldaza.ui.onboarding

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import id.raldaza.ui.ActivityAndResources
import id.raldaza.ui.theme.RaldazaTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    /**
     * The tests index pages 0 to 2, so the list must have at least three entries.
     */
    private val pages = RaldazaOnboardingPages.list
    private var done = 0

    /**
     * JUnit builds a new test instance for each test, so done starts at 0 whenever this content is
     * set.
     */
    @Before fun show() {
        compose.setContent { RaldazaTheme { OnboardingScreen(onDone = { done++ }) } }
    }

    @Test fun continueWalksThePagesAndTheLastOneFinishes() {
        compose.onNodeWithText(pages[0].title).assertIsDisplayed()
        compose.onNodeWithText("Lanjutkan").performClick()
        compose.onNodeWithText(pages[1].title).assertIsDisplayed()
        compose.onNodeWithText("Lanjutkan").performClick()
        compose.onNodeWithText(pages[2].title).assertIsDisplayed()
        compose.onNodeWithText("Lewati").assertDoesNotExist()
        assertEquals(0, done)
        compose.onNodeWithText("Mulai Masuk").performClick()
        assertEquals(1, done)
    }

    @Test fun skipFinishesFromTheFirstPage() {
        compose.onNodeWithText("Lewati").performClick()
        assertEquals(1, done)
    }
}
