/*
 * Exposes the store's onboarding flag as a StateFlow for observers; completing or resetting writes
 * the store first, then the flow, so both hold the same value.
 */
package id.raldaza.ui.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OnboardingController(
    private val store: OnboardingStore = InMemoryOnboardingStore()
) {
    /**
     * The store is read once at construction, so changes made to the store elsewhere later never
     * reach this flow.
     */
    private val _hasCompletedOnboarding = MutableStateFlow(store.hasSeenOnboarding())
    val hasCompletedOnboarding: StateFlow<Boolean> = _hasCompletedOnboarding.asStateFlow()

    fun completeOnboarding() {
        store.setSeenOnboarding(true)
        _hasCompletedOnboarding.value = true
    }

    fun resetOnboarding() {
        store.setSeenOnboarding(false)
        _hasCompletedOnboarding.value = false
    }
}
