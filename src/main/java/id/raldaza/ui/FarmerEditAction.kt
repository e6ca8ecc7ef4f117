/*
 * Returns a callback that stores the farmer's id in editingId and then sets formOpen to true.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.Farmer

internal fun farmerEditAction(farmer: Farmer, editingId: MutableState<Long?>, formOpen: MutableState<Boolean>): () -> Unit = {
    editingId.value = farmer.id; formOpen.value = true
}
