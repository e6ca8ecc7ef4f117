/*
 * Serializable record of one queued video file with its recording metadata, size in bytes and list
 * of thumbnail entries.
 */
package id.raldaza.queue

import kotlinx.serialization.Serializable

@Serializable
data class QueuedVideo(
    val path: String,
    val recordedAt: String,
    val durationSeconds: Int,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    val thumbnails: List<QueuedThumbnail>,
)
