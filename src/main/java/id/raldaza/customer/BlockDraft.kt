/*
 * Holds one planting block's form values; body() builds the PlantingBlockBody, sending a blank
 * description as null and converting each fertilizer.
 */
package id.raldaza.customer

import id.raldaza.api.PlantingBlockBody
import kotlinx.serialization.Serializable

@Serializable
data class BlockDraft(
    val type: String,
    val area: String = "",
    val description: String = "",
    val fertilizers: List<FertilizerDraft> = emptyList(),
) {
    fun body() = PlantingBlockBody(
        type,
        area,
        description.takeUnless { it.isBlank() },
        fertilizers.map { it.body() },
    )
}
