/*
 * Abstracts where the onboarding-seen flag is kept; the controller reads and writes it.
 */
package id.raldaza.ui.onboarding

interface OnboardingStore {
    fun hasSeenOnboarding(): Boolean
    fun setSeenOnboarding(seen: Boolean)
}
