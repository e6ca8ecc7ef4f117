/*
 * Holds the four text fields that make up one onboarding page.
 */
package id.raldaza.ui.onboarding

data class OnboardingPage(
    val tag: String,
    val title: String,
    val description: String,
    val badgeText: String
)
