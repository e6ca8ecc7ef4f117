package id.raldaza.queue

import kotlinx.serialization.Serializable

/**
 * A persisted queue job for one planting on one scheduled date; [stage] tracks its progress.
 */
@Serializable
data class QueueJob(
    val ownerId: Long,
    val plantingId: Long,
    val scheduledDate: String,
    val uuid: String,
    val stage: QueueStage,
    val photoConfirmed: Boolean = false,
    val progressPercent: Int? = null,
    val photoPath: String? = null,
    val photoTakenAt: String? = null,
    val timezone: String? = null,
    val generation: Long = 0L,
    val updatedAt: Long = 0L,
    val reportId: Long? = null,
    val video: QueuedVideo? = null,
    val uploadId: String? = null,
    val partSize: Long? = null,
    val parts: List<UploadedPart> = emptyList(),
    val lastError: String? = null,
    val retryable: Boolean = true,
    val retryAt: Long? = null,
    val attempts: Int = 0,
    val notes: String? = null,
    val photos: List<QueuedPhoto> = emptyList(),
    val recordedAt: String? = null,
)
