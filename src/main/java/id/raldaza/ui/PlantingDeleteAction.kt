/*
 * Returns a callback that writes the planting's id into deleteId.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.ManagedPlanting

internal fun plantingDeleteAction(planting: ManagedPlanting, deleteId: MutableState<Long?>): () -> Unit = {
    deleteId.value = planting.id
}
