/*
 * Serializable photo entry with sort order, path, timestamp and upload flag.
 */
package id.raldaza.queue

import kotlinx.serialization.Serializable

@Serializable
data class QueuedPhoto(val sort: Int, val path: String, val takenAt: String, val uploaded: Boolean = false)
