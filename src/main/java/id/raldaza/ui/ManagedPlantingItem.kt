package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.StorageClient
import id.raldaza.plantings.PlantingsState

/**
 * Draws one managed planting card; i must be a valid index into items or items[i] throws.
 */
private class ManagedPlantingItem(
    private val items: List<ManagedPlanting>,
    private val onOpen: (ManagedPlanting) -> Unit,
    private val state: PlantingsState,
    private val storage: StorageClient,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        GardenCard(
            it.name ?: it.crop_name,
            "${treatmentName(it.category, it.treatment)} · ${
                it.status.replaceFirstChar { c -> c.uppercase() }
            }",
            "Lihat perkembangan",
            remember(onOpen, it) { ManagedPlantingOpenAction(onOpen, it) },
            { ManagedPlantingDetail(state, storage, it) },
        )
    }
}
