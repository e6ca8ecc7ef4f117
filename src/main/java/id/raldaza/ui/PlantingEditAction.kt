/*
 * Returns a callback that puts the planting's id in editingId and then sets formOpen to true.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.ManagedPlanting

internal fun plantingEditAction(planting: ManagedPlanting, editingId: MutableState<Long?>, formOpen: MutableState<Boolean>): () -> Unit = {
    editingId.value = planting.id; formOpen.value = true
}
