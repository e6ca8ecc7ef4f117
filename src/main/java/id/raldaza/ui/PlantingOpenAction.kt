/*
 * Gives two ways to build a callback that passes a planting's id to onOpen. A lambda serves
 * ManagedPlanting, and the PlantingOpenAction class serves Planting.
 */
package id.raldaza.ui

import id.raldaza.api.ManagedPlanting
import id.raldaza.api.Planting

internal fun plantingOpenAction(onOpen: (Long) -> Unit, planting: ManagedPlanting): () -> Unit = {
    onOpen(planting.id)
}

internal class PlantingOpenAction(
    private val onOpen: (Long) -> Unit,
    private val planting: Planting,
) : () -> Unit {
    override fun invoke() {
        onOpen(planting.id)
    }
}
