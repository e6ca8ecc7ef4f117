/*
 * Renders one row of a managed-field lazy list: it looks up the ManagedField at the given index
 * and shows it through ManagedCard with the Landscape icon, the field name and a location line.
 * Scope and index change bits decide whether the row is recomposed or skipped. Edit and delete
 * lambdas are remembered in composer slots and communicate only by writing the shared MutableState
 * holders. Edit stores the field id and opens the form, and delete stores the id for the screen's
 * delete confirmation flow.
 */
package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import id.raldaza.api.ManagedField
import id.raldaza.customer.CustomerState

/** Lazy list item content drawing one managed field as a card. */
internal class FieldItemContent(
    private val items: List<ManagedField>,
    private val state: CustomerState,
    private val editingIdState: MutableState<Long?>,
    private val formOpenState: MutableState<Boolean>,
    private val deleteIdState: MutableState<Long?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1 and 2 record whether the scope changed, and the composer is asked only when the
        // caller left both clear.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Bits 4 and 5 do the same for the index; a caller that already set either bit is trusted
        // as is.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips the item when neither the scope nor the index changed.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The index is used directly on items, so it must lie within the list's bounds.
            val field = items[index]
            // Everything up to endReplaceGroup forms one replace group whose slot layout must stay
            // the same between compositions.
            composer.startReplaceGroup(337503790)
            sourceInformation(composer, "CN(field)*215@14042L41,215@14096L23,214@13904L216:CustomerScreens.kt#xdklwn")
            val name = field.name
            // When village_name is null, the adm4_code is shown instead; with a null village name
            // and adm4_code "X", the subtitle reads "X".
            val subtitle = field.village_name ?: field.adm4_code
            val icon = Icons.Outlined.Landscape
            val busy = state.busy

            sourceInformationMarkerStart(composer, -2067318522, "CC(remember):CustomerScreens.kt#9igjgp")
            // The cached edit lambda is replaced when editingIdState, the field or formOpenState
            // differs by equality from the previous composition, or when the slot is still
            // Composer.Empty on first run.
            val editInvalid = composer.changed(editingIdState) or composer.changed(field) or composer.changed(formOpenState)
            var onEdit = composer.rememberedValue()
            if (editInvalid || onEdit === Composer.Empty) {
                onEdit = {
                    editingIdState.value = field.id
                    formOpenState.value = true
                }
                composer.updateRememberedValue(onEdit)
            }
            val onEditAction = onEdit as () -> Unit
            sourceInformationMarkerEnd(composer)

            // This second remembered slot is read after the edit slot; the two blocks must keep
            // this order and both run every time, or their cached values would be swapped.
            sourceInformationMarkerStart(composer, -2067316812, "CC(remember):CustomerScreens.kt#9igjgp")
            // The field is the only key, so a new deleteIdState holder would not be picked up
            // until the field itself changes.
            val deleteInvalid = composer.changed(field)
            var onDelete = composer.rememberedValue()
            if (deleteInvalid || onDelete === Composer.Empty) {
                onDelete = { deleteIdState.value = field.id }
                composer.updateRememberedValue(onDelete)
            }
            val onDeleteAction = onDelete as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Open, status and details are passed as null, so the card receives only edit and
            // delete actions.
            ManagedCard(name, subtitle, icon, busy, onEditAction, onDeleteAction, null, null, null, composer, 0, 448)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the group's earlier content is reused without reading the field or
            // state again.
            composer.skipToGroupEnd()
        }
    }
}
