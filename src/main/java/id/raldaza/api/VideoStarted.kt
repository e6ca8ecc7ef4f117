/*
 * Serializable response holding an upload id, a part size, and lists of part and thumbnail URLs.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class VideoStarted(
    val upload_id: String,
    val part_size: Long,
    val part_urls: List<PartUrl>,
    val thumbnail_urls: List<ThumbnailUrl>,
)
