/*
 * Holds a serializable planting payload: farmer, field and crop type ids, a category, and optional
 * schedule, area, journal and preparation fertilizer details.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * With default Json settings, fields that have defaults may be missing when decoding, but
 * start_date has none, so the input must include it, even as null.
 */
@Serializable
data class PlantingBody(
    val farmer_id: Long,
    val field_id: Long,
    val crop_type_id: Long,
    val category: String,
    val start_date: String?,
    val report_interval_days: Int = 1,
    val name: String? = null,
    val treatment: String? = null,
    val notes: String? = null,
    val harvest_days: Int? = null,
    val journal: Boolean = false,
    val area_m2: String? = null,
    val preparation_fertilizers: List<PreparationFertilizer>? = null,
)
