/*
 * Report payload serialized by kotlinx.serialization, with property names used as JSON keys.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * Only client_uuid is required; every other field defaults to null, an empty photo list or false.
 */
@Serializable
data class ReportBody(
    val client_uuid: String,
    val photo_taken_at: String? = null,
    val notes: String? = null,
    val photos: List<PhotoBody> = emptyList(),
    val recorded_at: String? = null,
    val video_expected: Boolean = false
)
