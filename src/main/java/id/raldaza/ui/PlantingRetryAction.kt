/*
 * Retry callback that forwards the captured planting's id to `onRetry`.
 */
package id.raldaza.ui

import id.raldaza.api.Planting

internal class PlantingRetryAction(
    private val onRetry: (Long) -> Unit,
    private val planting: Planting,
) : () -> Unit {
    override fun invoke() {
        onRetry(planting.id)
    }
}
