/*
 * Returns a callback that writes the managed field's id into deleteId.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.ManagedField

internal fun fieldDeleteAction(field: ManagedField, deleteId: MutableState<Long?>): () -> Unit = {
    deleteId.value = field.id
}
