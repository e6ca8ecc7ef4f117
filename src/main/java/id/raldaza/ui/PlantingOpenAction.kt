package id.raldaza.ui

import id.raldaza.api.ManagedPlanting

/**
 * onOpen gets only the planting's id, and only when the handler runs.
 */
internal fun plantingOpenAction(onOpen: (Long) -> Unit, planting: ManagedPlanting): () -> Unit = {
    onOpen(planting.id)
}
