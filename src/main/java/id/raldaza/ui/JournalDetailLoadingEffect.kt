/*
 * Resets the manual refresh flag whenever the detail stops loading.
 */
package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import id.raldaza.plantings.PlantingsState

/** Clear the pull-refresh flag once the detail finishes loading. */
@Composable
private fun JournalDetailLoadingEffect(
    state: PlantingsState,
    isManualRefresh: MutableState<Boolean>,
) {
    // Runs at first composition and on each detailLoading change, so the flag stays set while
    // loading.
    LaunchedEffect(state.detailLoading) {
        if (!state.detailLoading) isManualRefresh.value = false
    }
}
