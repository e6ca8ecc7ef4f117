package id.raldaza.queue

import id.raldaza.capture.CapturedVideo
import id.raldaza.capture.PrivateMediaStore
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ReportQueue(
    private val files: PrivateMediaStore,
) {
    // Attaches a captured video once the photo is confirmed. If the job already has a
    // video, it is returned unchanged.
    suspend fun attachVideo(
        ownerId: Long,
        uuid: String,
        video: CapturedVideo,
        notes: String?,
    ): QueueJob {
        require(video.ownerId == ownerId && ownerId > 0L)
        require(video.durationSeconds in 1..300)
        require(video.thumbnailPaths.size in 3..5)
        // The short side must be exactly 480 and the long side at most 854, e.g. 854x480 or
        // 480x854.
        require(minOf(video.width, video.height) == 480)
        require(maxOf(video.width, video.height) <= 854)
        Instant.parse(video.recordedAt)
        val existing = requireNotNull(get(ownerId, uuid))
        require(existing.photoConfirmed && existing.stage != QueueStage.Complete)
        if (existing.video != null) return existing

        // Claim, import, commit and release run to the end even if the caller is cancelled, so no
        // lease or orphaned file is left behind. Cancellation is only checked at the end, after
        // the lease is released.
        var created = withContext(NonCancellable) {
            val lease = claim(ownerId, uuid)
                ?: error("Laporan sedang diproses. Coba lagi.")
            val imported = mutableListOf<String>()
            // Set once the job references the imported files, so they are not discarded.
            var committed = false
            var activeLease = lease
            try {
                // Read the job again under the lease, because another caller may have attached a
                // video after the first check.
                val current = requireNotNull(get(ownerId, uuid))
                require(current.photoConfirmed && current.stage != QueueStage.Complete)
                if (current.video != null) {
                    committed = true
                    return@withContext current
                }
                val photoAt = current.photoTakenAt
                if (photoAt != null) {
                    require(
                        Instant.parse(video.recordedAt) >= Instant.parse(photoAt),
                    )
                }
                val id = Uuid.random().toString()
                val importedVideo = video.path.let { original ->
                    files.importFile(ownerId, uuid, "video-$id.mp4", original)
                }
                imported += importedVideo.path
                // The limit is 200 MiB, which is 209,715,200 bytes.
                require(importedVideo.sizeBytes in 1..200L * 1024L * 1024L)
                val thumbnails = video.thumbnailPaths.mapIndexed { index, original ->
                    val thumbnail = files.importFile(
                        ownerId,
                        uuid,
                        "thumb-$id-${index + 1}.jpg",
                        original,
                    )
                    imported += thumbnail.path
                    require(thumbnail.sizeBytes in 1..10L * 1024L * 1024L)
                    QueuedThumbnail(index + 1, thumbnail.path, thumbnail.sizeBytes)
                }
                val queuedVideo = QueuedVideo(
                    importedVideo.path,
                    video.recordedAt,
                    video.durationSeconds,
                    video.width,
                    video.height,
                    importedVideo.sizeBytes,
                    thumbnails,
                )
                val transferred = checkNotNull(
                    mutate(lease) { job ->
                        job.copy(
                            stage = QueueStage.VideoQueued,
                            lastError = null,
                            generation = job.generation + 1,
                            video = queuedVideo,
                            notes = notes ?: job.notes,
                        )
                    },
                )
                committed = true
                // mutate bumped the generation, so the lease is released with the new one.
                activeLease = lease.copy(generation = transferred.generation)
                transferred
            } catch (exception: Exception) {
                // If the job already points at the imported video, the attachment went through.
                val current = try {
                    get(ownerId, uuid)
                } catch (ignored: Exception) {
                    null
                }
                // If the job points at a video imported here, the mutation was saved before the
                // failure, so this counts as success. A null job or video rethrows.
                if (current?.video?.path !in imported) throw exception
                committed = true
                activeLease = lease.copy(generation = current!!.generation)
                current
            } finally {
                try {
                    if (!committed) discardUnreferenced(ownerId, uuid, imported)
                } finally {
                    release(activeLease)
                }
            }
        }
        coroutineContext.ensureActive()
        return created
    }
}
