/*
 * Draws one managed field of a lazy list as a GardenCard whose subtitle counts the customer's
 * plantings on that field. Clicks reach onFieldSelected through a remembered FieldPlantingsAction.
 * ManagedFieldArtwork shows the field photo via storage, or a landscape icon when there is none.
 */
package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.ManagedField
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerState
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Landscape
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

private class ManagedFieldItem(
    private val items: List<ManagedField>,
    private val customer: CustomerState,
    private val onFieldSelected: (ManagedField) -> Unit,
    private val storage: StorageClient,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val field = items[i]
        // Scans every customer planting for each card: with three plantings whose field_id equals
        // field.id the subtitle reads "3 tanaman", and none gives "0 tanaman".
        val count = customer.plantings.count { planting -> planting.field_id == field.id }
        // The remembered action is rebuilt only when onFieldSelected or field changes, so
        // recompositions with equal keys reuse the same click object.
        GardenCard(
            field.name,
            "$count tanaman",
            "Lihat tanaman",
            remember(onFieldSelected, field) { FieldPlantingsAction(onFieldSelected, field) },
            { ManagedFieldArtwork(field, storage) },
        )
    }
}

/** A managed field card's click: opens that field's plantings. */
internal class FieldPlantingsAction(private val onFieldSelected: (ManagedField) -> Unit, private val field: ManagedField) : () -> Unit {
    override fun invoke() = onFieldSelected(field)
}

/** A managed field card's artwork: the field's photo, or a landscape icon without one. */
@Composable
internal fun ManagedFieldArtwork(field: ManagedField, storage: StorageClient) {
    val photo = field.photo_url
    if (photo != null) JournalImage(photo, storage, description = "Foto ${field.name}")
    else Icon(Icons.Rounded.Landscape, null, Modifier.size(RaldazaSpacing.artwork), RaldazaPalette.primary)
}
