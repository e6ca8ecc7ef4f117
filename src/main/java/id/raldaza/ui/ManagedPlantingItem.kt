/*
 * Draws one managed planting of a lazy list as a GardenCard, titled by its name or else its crop
 * name. Clicks reach onOpen through a remembered ManagedPlantingOpenAction. ManagedPlantingArtwork
 * prefers today's photo from the plantings state over the crop artwork.
 */
package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.StorageClient
import id.raldaza.plantings.PlantingsState

private class ManagedPlantingItem(
    private val items: List<ManagedPlanting>,
    private val onOpen: (ManagedPlanting) -> Unit,
    private val state: PlantingsState,
    private val storage: StorageClient,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val planting = items[i]
        // The subtitle joins treatmentName with the status capitalised at its first character, so
        // "growing" becomes "Growing"; an empty status stays empty.
        GardenCard(
            planting.name ?: planting.crop_name,
            "${treatmentName(planting.category, planting.treatment)} · ${
                planting.status.replaceFirstChar { c -> c.uppercase() }
            }",
            "Lihat perkembangan",
            remember(onOpen, planting) { ManagedPlantingOpenAction(onOpen, planting) },
            { ManagedPlantingArtwork(state, storage, planting) },
        )
    }
}

/** A managed planting card's click: opens the planting captured at construction. */
internal class ManagedPlantingOpenAction(private val onOpen: (ManagedPlanting) -> Unit, private val planting: ManagedPlanting) : () -> Unit {
    override fun invoke() = onOpen(planting)
}

/**
 * A managed planting card's artwork: today's photo when the farmer's list holds one for this
 * planting, else the crop's artwork.
 */
@Composable
internal fun ManagedPlantingArtwork(state: PlantingsState, storage: StorageClient, planting: ManagedPlanting) {
    // Takes the first state entry with the same id. No match, no today_report or a null photo_url
    // all fall back to CropArtwork.
    val photo = state.plantings.firstOrNull { it.id == planting.id }?.today_report?.photo_url
    if (photo != null) JournalImage(photo, storage, description = "Foto ${planting.crop_name}")
    else CropArtwork(planting.crop_name)
}
