/*
 * Describes one planting record as a serializable value whose snake_case property names serve
 * directly as its serialized keys.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, every property without a default must be present when decoding,
 * including the nullable start_date, or decoding fails.
 */
@Serializable
data class ManagedPlanting(
    val id: Long,
    val farmer_id: Long,
    val field_id: Long,
    val crop_type_id: Long,
    val category: String,
    val status: String,
    val start_date: String?,
    val report_interval_days: Int,
    val crop_name: String,
    val field_name: String,
    val farmer_name: String,
    // Optional fields; missing ones default to null or an empty list
    val name: String? = null,
    val treatment: String? = null,
    val notes: String? = null,
    val harvest_days: Int? = null,
    val planting_group_id: Long? = null,
    val block_type: String? = null,
    val area_m2: String? = null,
    val preparation_fertilizers: List<PreparationFertilizer> = emptyList()
)
