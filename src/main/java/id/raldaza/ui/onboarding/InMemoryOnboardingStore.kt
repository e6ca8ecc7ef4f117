/*
 * Keeps the onboarding-seen flag only in a field, so each new instance starts from initialSeen.
 */
package id.raldaza.ui.onboarding

class InMemoryOnboardingStore(initialSeen: Boolean = false) : OnboardingStore {
    private var seen = initialSeen

    override fun hasSeenOnboarding(): Boolean = seen
    override fun setSeenOnboarding(seen: Boolean) {
        this.seen = seen
    }
}
