package id.raldaza.queue

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class ReportQueue {

    /**
     * Records an uploaded video part, replacing any earlier record with the same number, and recomputes progress.
     */
    suspend fun recordPart(lease: JobLease, part: UploadedPart): Boolean {
        val job = mutate(lease) { current ->
            if (current.stage !in setOf(QueueStage.VideoUploading, QueueStage.Finalizing)) {
                return@mutate null
            }
            val queued = requireNotNull(current.video)
            val partSize = requireNotNull(current.partSize)
            // Ceiling division gives the part count. For example, 10 MiB in 4 MiB parts gives 3
            // parts.
            val maxParts = (queued.sizeBytes + partSize - 1) / partSize
            require(current.uploadId != null && part.number in 1..maxParts)
            // Every part is exactly partSize except the last, which holds the remainder. With 10
            // MiB in 4 MiB parts, part 3 must be min(10, 12) − 8 = 2 MiB.
            val expectedBytes = queued.sizeBytes.coerceAtMost(partSize * part.number) - partSize * (part.number - 1)
            require(part.bytes == expectedBytes && part.etag.isNotBlank() && part.etag.length <= 1_024)
            // A re-sent part number replaces its earlier record, so byte sums never double-count.
            // The list stays sorted by number.
            val parts = (current.parts.filterNot { it.number == part.number } + part).sortedBy { it.number }
            val withParts = current.copy(parts = parts)
            withParts.copy(progressPercent = acknowledgedProgress(withParts))
        }
        // A cancelled caller throws here instead of getting the result.
        coroutineContext.ensureActive()
        return job != null
    }

    private fun acknowledgedProgress(job: QueueJob): Int {
        val video = requireNotNull(job.video)
        // Progress counts video and thumbnail bytes together. For example, 6 MiB of parts plus no
        // thumbnails, against 10 + 2 MiB in total, gives 50.
        val uploaded = job.parts.sumOf { it.bytes } + video.thumbnails.filter { it.uploaded }.sumOf { it.sizeBytes }
        val total = video.sizeBytes + video.thumbnails.sumOf { it.sizeBytes }
        return (uploaded * 100 / total).toInt().coerceIn(0, 100)
    }

    /**
     * Marks the photo with the given sort as uploaded; a job with only a single photo path is treated as slot 1.
     */
    suspend fun recordPhotoUploaded(lease: JobLease, sort: Int): Boolean {
        val job = mutate(lease) { current ->
            if (current.stage == QueueStage.Complete) {
                return@mutate null
            }
            // A job with no photo list falls back to its single photoPath, stored as sort 1.
            val photos = current.photos.ifEmpty {
                listOfNotNull(current.photoPath?.let { path ->
                    QueuedPhoto(1, path, current.photoTakenAt.orEmpty())
                })
            }
            require(photos.any { it.sort == sort })
            current.copy(photos = photos.map { photo ->
                if (photo.sort == sort) photo.copy(uploaded = true) else photo
            })
        }
        coroutineContext.ensureActive()
        return job != null
    }

    /**
     * Marks a video thumbnail as uploaded and recomputes overall byte progress.
     */
    suspend fun recordThumbnail(lease: JobLease, sort: Int): Boolean {
        val job = mutate(lease) { current ->
            if (current.stage !in setOf(QueueStage.VideoUploading, QueueStage.Finalizing)) {
                return@mutate null
            }
            val video = requireNotNull(current.video)
            require(video.thumbnails.any { it.sort == sort })
            val withThumbnail = current.copy(video = video.copy(thumbnails = video.thumbnails.map {
                if (it.sort == sort) it.copy(uploaded = true) else it
            }))
            withThumbnail.copy(progressPercent = acknowledgedProgress(withThumbnail))
        }
        coroutineContext.ensureActive()
        return job != null
    }

    /**
     * Moves the job to finalizing only when every video byte and every thumbnail is recorded as uploaded.
     */
    suspend fun markFinalizing(lease: JobLease): Boolean {
        val job = mutate(lease) { current ->
            if (current.stage !in setOf(QueueStage.VideoUploading, QueueStage.Finalizing)) {
                return@mutate null
            }
            val video = requireNotNull(current.video)
            // Parts are unique and each has an exact size, so the byte sum reaches sizeBytes only
            // when every part is present.
            if (current.parts.sumOf { it.bytes } != video.sizeBytes ||
                video.thumbnails.any { !it.uploaded }
            ) {
                return@mutate null
            }
            current.copy(stage = QueueStage.Finalizing, progressPercent = 100)
        }
        coroutineContext.ensureActive()
        return job != null
    }

    /**
     * Marks the job failed with a message capped at 500 characters; repeated failures count as one attempt.
     */
    suspend fun fail(lease: JobLease, message: String, retryable: Boolean, retryAt: Long? = null): Boolean {
        require(message.isNotBlank() && (retryAt == null || retryAt >= 0))
        val job = mutate(lease) { current ->
            if (current.stage == QueueStage.Complete) {
                return@mutate null
            }
            current.copy(
                stage = QueueStage.Failed,
                failureMessage = message.take(500),
                canRetry = retryable,
                nextAttemptEpochSeconds = retryAt,
                attempts = current.attempts + if (current.stage == QueueStage.Failed) 0 else 1,
            )
        }
        coroutineContext.ensureActive()
        return job != null
    }
}
