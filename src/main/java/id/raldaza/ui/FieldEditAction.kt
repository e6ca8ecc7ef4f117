/*
 * Returns a callback that stores the field's id in editingId and then sets formOpen to true.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.ManagedField

internal fun fieldEditAction(field: ManagedField, editingId: MutableState<Long?>, formOpen: MutableState<Boolean>): () -> Unit = {
    editingId.value = field.id; formOpen.value = true
}
