/*
 * Carries one report record for serialization: id, client_uuid, scheduled_date and upload_status
 * are required, while the media and note fields may be missing.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be absent from decoded input.
 */
@Serializable
data class Report(
    val id: Long,
    val client_uuid: String,
    val scheduled_date: String,
    val upload_status: String,
    val photo_url: String? = null,
    val farmer_note: String? = null,
    val condition: String? = null,
    val condition_note: String? = null,
    val video_url: String? = null,
    val video_duration_sec: Int? = null,
    val thumbnail_urls: List<String> = emptyList(),
    val uploaded_at: String? = null,
    val recorded_at: String? = null,
    val photo_urls: List<String> = emptyList(),
)
