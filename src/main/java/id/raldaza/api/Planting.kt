/*
 * Holds one planting record as an immutable value decoded through kotlinx.serialization, nesting
 * crop type, field, report and preparation fertilizer objects.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding, or decoding fails; defaulted ones may
 * be absent and fall back to null, true, false or an empty list. Snake_case property names serve
 * directly as the serialized keys.
 */
@Serializable
data class Planting(
    val id: Long,
    val crop_type: CropType,
    val category: String,
    val status: String,
    val field: Field,
    val timezone: String,
    val local_date: String,
    val report_state: String,
    val next_due_on: String? = null,
    val today_report: Report? = null,
    val can_report: Boolean = true,
    val farmer_id: Long? = null,
    val start_date: String? = null,
    val report_interval_days: Int? = null,
    val journal_enabled: Boolean = false,
    val name: String? = null,
    val treatment: String? = null,
    val notes: String? = null,
    val harvest_days: Int? = null,
    val planting_group_id: Long? = null,
    val block_type: String? = null,
    val area_m2: String? = null,
    val preparation_fertilizers: List<PreparationFertilizer> = emptyList(),
)
