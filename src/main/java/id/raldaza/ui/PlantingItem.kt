/*
 * Draws one Planting of a lazy list as a GardenCard, titled by its name or else its crop type's
 * name.
 */
package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.Planting

/**
 * Unlike the sibling item classes, it implements no function type; its operator invoke still lets
 * callers call it with a scope and an index.
 */
internal class PlantingItem(
    private val items: List<Planting>,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val planting = items[i]
        GardenCard(
            planting.name ?: planting.crop_type.name,
            "${treatmentName(planting.category, planting.treatment)} · ${
                planting.status.replaceFirstChar { c -> c.uppercase() }
            }",
            "Lihat perkembangan",
            remember(onOpen, planting) { PlantingOpenAction(onOpen, planting) },
        ) { PlantingArtwork(planting) }
    }
}
