/*
 * Returns a callback that stores the whole planting, not just its id, in statusPlanting.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.ManagedPlanting

internal fun plantingStatusAction(planting: ManagedPlanting, statusPlanting: MutableState<ManagedPlanting?>): () -> Unit = {
    statusPlanting.value = planting
}
