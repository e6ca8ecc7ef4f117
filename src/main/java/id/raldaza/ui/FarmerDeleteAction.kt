/*
 * Returns a callback that, when run, writes the farmer's id into deleteId.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.Farmer

internal fun farmerDeleteAction(farmer: Farmer, deleteId: MutableState<Long?>): () -> Unit = {
    deleteId.value = farmer.id
}
