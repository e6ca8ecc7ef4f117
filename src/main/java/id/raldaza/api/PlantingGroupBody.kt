/*
 * Holds a planting group in serializable form: its field, crop type, farmer, blocks, and an
 * optional start date and number of harvest days.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PlantingGroupBody(
    val client_uuid: String,
    val name: String,
    val field_id: Long,
    val crop_type_id: Long,
    val farmer_id: Long,
    val blocks: List<PlantingBlockBody>,
    val start_date: String? = null,
    val harvest_days: Int? = null,
)
