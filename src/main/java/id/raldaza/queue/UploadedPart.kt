/*
 * Serializable record of one uploaded part: its number, etag and byte count.
 */
package id.raldaza.queue

import kotlinx.serialization.Serializable

@Serializable
data class UploadedPart(
    val number: Int,
    val etag: String,
    val bytes: Long,
)
