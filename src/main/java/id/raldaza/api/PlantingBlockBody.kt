/*
 * Serializable planting block: type and textual area are required, while notes and fertilizers
 * have defaults and may be omitted.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PlantingBlockBody(
    val block_type: String,
    val area_m2: String,
    val notes: String? = null,
    val preparation_fertilizers: List<PreparationFertilizer> = emptyList(),
)
