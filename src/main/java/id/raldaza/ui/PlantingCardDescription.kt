/*
 * Semantics block that sets a planting card's content description. The description is a fixed
 * prefix followed by the planting's crop type name, read when semantics are built.
 */
package id.raldaza.ui

import androidx.compose.ui.semantics.contentDescription

import id.raldaza.api.Planting

internal class PlantingCardDescription(
    private val planting: Planting,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        semantics.contentDescription = "Buka detail ${planting.crop_type.name}"
    }
}
