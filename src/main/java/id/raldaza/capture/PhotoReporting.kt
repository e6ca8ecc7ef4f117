package id.raldaza.capture

import id.raldaza.api.PhotoBody
import id.raldaza.api.Planting
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.QueuedPhoto
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Sends a queued report's photos (the report itself first), and recovers server reports into the queue. */
class PhotoReporting(
    private val api: RaldazaApi,
    private val session: SessionController,
    private val queue: ReportQueue,
    private val storage: StorageClient,
    private val files: PrivateMediaStore,
) {
    /**
     * Creates the report for the job, PUTs each photo to its upload URL, confirms it and, for a
     * report without video, completes it. Nothing is sent without the owner's session or the lease.
     */
    suspend fun send(ownerId: Long, uuid: String) {
        val token = session.state.value.session?.takeIf { it.user.id == ownerId }?.token ?: return
        val lease = queue.claim(ownerId, uuid) ?: return
        try {
            val job = queue.get(ownerId, uuid) ?: return
            if (job.photoConfirmed || job.stage == QueueStage.Complete) return
            // A job with only a single photoPath sends it as photo 1.
            val photos = job.photos.ifEmpty { listOfNotNull(job.photoPath?.let { QueuedPhoto(1, it, job.photoTakenAt.orEmpty()) }) }
            // A 409 for this job's own uuid comes back as the server's report (RaldazaApi settles it).
            val created = api.createReport(
                token, job.plantingId, job.uuid, notes = job.notes, photos = photos.map { PhotoBody(it.sort, it.takenAt) },
                recordedAt = job.recordedAt, videoExpected = job.video != null,
            )
            var report = created.data
            queue.acknowledge(lease, report) ?: return
            for (photo in photos) {
                val url = created.photo_upload_urls.firstOrNull { it.sort == photo.sort }?.url
                    ?: created.photo_upload_url?.takeIf { photo.sort == 1 }
                if (!photo.uploaded && url != null) {
                    storage.put(url, files.read(ownerId, photo.path, 0, MAX_PHOTO_BYTES), "image/jpeg")
                    queue.recordPhotoUploaded(lease, photo.sort)
                }
                report = api.confirmPhoto(token, report.id, photo.sort)
            }
            // A report that waits for its video is completed by the video upload.
            if (job.video == null) report = api.completeReport(token, report.id)
            queue.acknowledge(lease, report)
        } finally {
            withContext(NonCancellable) { queue.release(lease) }
        }
    }

    /** Takes the planting's report of today into the queue, so a report begun elsewhere can go on here. */
    suspend fun recover(ownerId: Long, planting: Planting): QueueJob? =
        planting.today_report?.let { queue.recover(ownerId, planting, it) }

    private companion object {
        const val MAX_PHOTO_BYTES = 10 * 1024 * 1024
    }
}
