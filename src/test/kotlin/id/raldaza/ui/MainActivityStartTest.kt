package id.raldaza.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import id.raldaza.android.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as the Android host starts it: RaldazaApplication, MainActivity, AndroidRaldazaApp. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)

    @Test
    fun startsAtTheOnboardingWhenSignedOut() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Lewati")).fetchSemanticsNodes().isNotEmpty() }
    }
}
