/*
 * Renders one row of a managed-planting lazy list as a ManagedCard with a title, the field name,
 * the Grass icon and an extra line showing area and planting date. Scope and index change bits
 * decide whether the row is rebuilt. Four callbacks are remembered in fixed slot order. Edit sets
 * the editing id and opens the form, delete stores the id, open forwards the planting to the
 * onOpen function supplied by the caller, and status stores the whole planting in
 * statusPlantingState. The screen that owns those state holders reacts to the writes. Unlike the
 * farmer and field rows, this one fills every optional card slot.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.formatReportDate
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

/** Lazy list item content drawing one managed planting as a card. */
internal class PlantingItemContent(
    private val items: List<ManagedPlanting>,
    private val state: CustomerState,
    private val editingIdState: MutableState<Long?>,
    private val formOpenState: MutableState<Boolean>,
    private val onOpen: (ManagedPlanting) -> Unit,
    private val deleteIdState: MutableState<Long?>,
    private val statusPlantingState: MutableState<ManagedPlanting?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller supplied no scope change bits, the composer compares the scope and records
        // 0b0100 for changed or 0b0010 for unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index gets the same treatment in bits 4 and 5; for changed = 0 with an unchanged
        // index, 0b00010000 is added.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips the item when neither the scope nor the index changed.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Reading items[index] throws if the index is outside the list.
            val planting = items[index]
            // Pairs with endReplaceGroup below; the four remembered slots and the card live inside
            // this group.
            composer.startReplaceGroup(1069396686)
            sourceInformation(composer, "CN(planting)*223@14711L44,223@14768L26,224@14833L23,224@14869L29,224@14900L282,222@14570L612:CustomerScreens.kt#xdklwn")
            // The title falls back to crop_name when the planting has no name; a planting with
            // name null and crop_name "Rice" shows "Rice".
            val title = planting.name ?: planting.crop_name
            val subtitle = planting.field_name
            val icon = Icons.Outlined.Grass
            val busy = state.busy

            sourceInformationMarkerStart(composer, 1974163261, "CC(remember):CustomerScreens.kt#9igjgp")
            // changedInstance compares the planting by reference rather than equals, so an equal
            // but newly created planting object still rebuilds this lambda.
            val editInvalid = composer.changed(editingIdState) or composer.changedInstance(planting) or composer.changed(formOpenState)
            var onEdit = composer.rememberedValue()
            if (editInvalid || onEdit === Composer.Empty) {
                onEdit = {
                    editingIdState.value = planting.id
                    formOpenState.value = true
                }
                composer.updateRememberedValue(onEdit)
            }
            val onEditAction = onEdit as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1974165067, "CC(remember):CustomerScreens.kt#9igjgp")
            // Delete depends only on the planting instance, so the captured deleteIdState stays as
            // it was when the lambda was first built.
            val deleteInvalid = composer.changedInstance(planting)
            var onDelete = composer.rememberedValue()
            if (deleteInvalid || onDelete === Composer.Empty) {
                onDelete = { deleteIdState.value = planting.id }
                composer.updateRememberedValue(onDelete)
            }
            val onDeleteAction = onDelete as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1974167144, "CC(remember):CustomerScreens.kt#9igjgp")
            // Both the onOpen function and the planting are keys here, so a new onOpen from the
            // caller also replaces the cached lambda.
            val openInvalid = composer.changed(onOpen) or composer.changedInstance(planting)
            var onOpenItem = composer.rememberedValue()
            if (openInvalid || onOpenItem === Composer.Empty) {
                onOpenItem = { onOpen(planting) }
                composer.updateRememberedValue(onOpenItem)
            }
            val onOpenAction = onOpenItem as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1974168302, "CC(remember):CustomerScreens.kt#9igjgp")
            // The status lambda stores the planting object itself rather than its id, so the
            // receiving screen sees the planting as it was when this lambda was created.
            val statusInvalid = composer.changedInstance(planting)
            var onStatus = composer.rememberedValue()
            if (statusInvalid || onStatus === Composer.Empty) {
                onStatus = { statusPlantingState.value = planting }
                composer.updateRememberedValue(onStatus)
            }
            val onStatusAction = onStatus as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Extra card content: planted area and planting date.
            val details: @Composable (Any?) -> Unit = { _ ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The Scale icon is decorative, hence the null content description, and is
                    // sized by RaldazaSpacing.editIcon.
                    Icon(Icons.Outlined.Scale, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.editIcon), tint = RaldazaPalette.ink)
                    // The area text comes from orEmpty, so null yields an empty string, and the
                    // date appears only when start_date is set. For example, area "1200" with no
                    // start date gives "1200 m² | Planted: ".
                    Text(
                        "${planting.area_m2.orEmpty()} m² | Planted: " + planting.start_date?.let { formatReportDate(it) }.orEmpty(),
                        color = RaldazaPalette.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif
                    )
                }
            }
            // The details lambda is not remembered, so a new instance is passed to the card on
            // every run of this body.
            ManagedCard(
                title, subtitle, icon, busy, onEditAction, onDeleteAction, onOpenAction, onStatusAction,
                details,
                composer, 100663296, 0
            )
            // Closes the replace group opened for this planting; skipping it would unbalance the
            // composer's group stack.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the change bits allow skipping, the previous card, with its remembered
            // callbacks, is kept as it was.
            composer.skipToGroupEnd()
        }
    }
}
