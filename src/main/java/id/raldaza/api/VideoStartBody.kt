/*
 * Serializable request body describing a recorded video; restart defaults to false and notes to
 * null.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class VideoStartBody(
    val recorded_at: String,
    val duration_sec: Int,
    val size_bytes: Long,
    val thumbnail_count: Int,
    val restart: Boolean = false,
    val notes: String? = null,
)
