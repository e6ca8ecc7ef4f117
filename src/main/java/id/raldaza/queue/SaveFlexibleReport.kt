package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.CapturedPhoto
import id.raldaza.capture.CapturedVideo
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlin.jvm.internal.Ref

/**
 * Stages the photo and the video with its thumbnails into private storage and saves the job at
 * [stage]: a new job is inserted, a stored one is rewritten under a lease one generation on.
 * Staged files the saved job does not reference are deleted again on failure.
 */
internal suspend fun saveFlexibleReport(
    previous: QueueJob?,
    photo: CapturedPhoto?,
    queue: ReportQueue,
    ownerId: Long,
    uuid: String,
    video: CapturedVideo?,
    stage: QueueStage,
    planting: Planting,
    notes: String?,
): QueueJob {
    val lease = Ref.ObjectRef<JobLease?>()
    lease.element = previous?.let { queue.claim(ownerId, uuid) ?: error("Laporan sedang diproses. Coba lagi.") }
    val staged = mutableListOf<String>()
    try {
        val photos = previous?.photos.orEmpty() + listOfNotNull(photo?.let {
            QueuedPhoto(previous?.photos.orEmpty().size + 1, queue.files.savePhoto(ownerId, uuid, it.path).also(staged::add), it.takenAt)
        })
        val queuedVideo = video?.let { clip ->
            val id = Uuid.random().toString()
            val file = queue.files.importFile(ownerId, uuid, "video-$id.mp4", clip.path)!!.also { staged += it.path }
            val thumbnails = clip.thumbnailPaths.mapIndexed { index, original ->
                val thumbnail = queue.files.importFile(ownerId, uuid, "thumb-$id-${index + 1}.jpg", original)!!.also { staged += it.path }
                QueuedThumbnail(index + 1, thumbnail.path, thumbnail.sizeBytes)
            }
            QueuedVideo(file.path, clip.recordedAt, clip.durationSeconds, clip.width, clip.height, file.sizeBytes, thumbnails)
        }
        val base = previous ?: QueueJob(ownerId, planting.id, planting.local_date, uuid, stage)
        val job = base.copy(
            stage = stage,
            photoPath = photos.firstOrNull()?.path ?: base.photoPath,
            photoTakenAt = photos.firstOrNull()?.takenAt ?: base.photoTakenAt,
            timezone = planting.timezone,
            generation = previous?.let { it.generation + 1 } ?: 0L,
            updatedAt = queue.clock(),
            lastError = null,
            video = queuedVideo ?: base.video,
            notes = notes ?: base.notes,
            photos = photos,
            // A journal entry keeps the moment it was recorded: the video's, the photo's, or now.
            recordedAt = video?.recordedAt ?: base.recordedAt ?: if (planting.journal_enabled) {
                photo?.takenAt ?: Instant.fromEpochMilliseconds(queue.clock()).toString()
            } else null,
        )
        queue.writeJob(lease, ownerId, uuid, planting, job)
        return job
    } catch (failure: Exception) {
        queue.discardUnreferenced(ownerId, uuid, staged)
        throw failure
    } finally {
        // The leased write moved the lease to the job's new generation.
        lease.element?.let { queue.release(it) }
    }
}
