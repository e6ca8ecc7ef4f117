/*
 * Serializable record of one queued thumbnail file: its sort order, byte size and whether it is
 * uploaded, which defaults to false.
 */
package id.raldaza.queue

import kotlinx.serialization.Serializable

@Serializable
data class QueuedThumbnail(
    val sort: Int,
    val path: String,
    val sizeBytes: Long,
    val uploaded: Boolean = false,
)
