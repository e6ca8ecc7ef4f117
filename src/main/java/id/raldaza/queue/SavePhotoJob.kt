/*
 * Stores a captured photo and writes a photo-queued job for a planting, either new or continuing a
 * recovered one. A recovered job is claimed first, and its lease is released at the end. On
 * failure the saved file is discarded, and a stored job that has a photo is returned if one
 * exists.
 */
package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.CapturedPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun savePhotoJob(
    queue: ReportQueue,
    recovered: QueueJob?,
    ownerId: Long,
    uuid: String,
    photo: CapturedPhoto,
    planting: Planting
): QueueJob {
    var lease: JobLease? = null
    // A null claim means the job cannot be taken now, so saving stops with an error.
    recovered?.let { lease = queue.claim(ownerId, uuid) ?: error("Laporan sedang diproses. Coba lagi.") }
    var photoPath: String? = null
    try {
        photoPath = queue.files.savePhoto(ownerId, uuid, photo.path)
        val job = recovered ?: QueueJob(ownerId, planting.id, planting.local_date, uuid, QueueStage.PhotoQueued)
        // Generation starts at 0 for a new job and rises by one on recovery, so 3 becomes 4.
        val newJob = job.copy(
            stage = QueueStage.PhotoQueued,
            photoPath = photoPath,
            photoTakenAt = photo.takenAt,
            timezone = planting.timezone,
            generation = (recovered?.generation ?: 0L) + if (recovered == null) 0 else 1,
            updatedAt = queue.clock(),
            lastError = null,
            photos = listOf(QueuedPhoto(sort = 1, path = photoPath, takenAt = photo.takenAt))
        )
        withContext(Dispatchers.Default) {
            queue.writeJob(Ref.ObjectRef<JobLease?>().also { it.element = lease }, ownerId, uuid, planting, newJob)
        }
        return newJob
    } catch (exception: Exception) {
        // If savePhoto threw, photoPath is still null and nothing is discarded.
        queue.discardUnreferenced(ownerId, uuid, listOfNotNull(photoPath))
        if (exception is CancellationException) throw exception
        // Fall back to an already stored job that still has its photo.
        return queue.jobToJoin(planting, ownerId)?.takeIf { it.photoPath != null } ?: throw exception
    } finally {
        // The lease takes the generation read back from the queue, and it is not released when the
        // job is no longer stored.
        lease?.let { currentLease -> queue.get(ownerId, uuid)?.let { queue.release(currentLease.copy(generation = it.generation)) } }
    }
}
