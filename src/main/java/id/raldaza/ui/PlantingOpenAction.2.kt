package id.raldaza.ui

import id.raldaza.api.Planting

internal class PlantingOpenAction(
    private val onOpen: (Long) -> Unit,
    private val planting: Planting,
) : () -> Unit {
    override fun invoke() {
        // Reports the id of the planting captured at construction.
        onOpen(planting.id)
    }
}
