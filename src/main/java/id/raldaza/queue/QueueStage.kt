/*
 * Serializable stages of a queued report; five count as transferable.
 */
package id.raldaza.queue

import kotlinx.serialization.Serializable

@Serializable
enum class QueueStage {
    Draft, PhotoQueued, PhotoUploading, AwaitingVideo,
    VideoQueued, VideoUploading, Finalizing, Failed, Complete,
}
