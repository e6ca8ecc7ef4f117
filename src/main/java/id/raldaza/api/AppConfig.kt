/*
 * Serializable limits for video length, thumbnails and photo size, keyed by snake_case JSON names.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val video_max_seconds: Int,
    val thumbnail_min: Int,
    val thumbnail_max: Int,
    val photo_max_bytes: Long,
)
