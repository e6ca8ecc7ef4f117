/*
 * Runs a controller refresh and always clears the manual-refresh flag afterwards, even when
 * refresh throws.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

import id.raldaza.customer.CustomerController

private suspend fun refreshManually(
    controller: CustomerController,
    isManualRefresh: MutableState<Boolean>,
) {
    try { controller.refresh() } finally { isManualRefresh.value = false }
}
