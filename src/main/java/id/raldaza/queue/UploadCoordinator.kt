/*
 * Uploads a queued report's recorded video for the logged-in owner and then completes it on the
 * server. A lease from ReportQueue is claimed first, passed to every queue write, and swapped for
 * the one returned by beginMultipart. The report id comes from the job or from reconcileReport.
 * Each part is then read from PrivateMediaStore by byte range, PUT through StorageClient and
 * recorded at once, so a later run skips it. The session snapshot is checked before each network
 * step, and the lease is released however the run ends.
 */
package id.raldaza.queue

import id.raldaza.api.ApiFailure
import id.raldaza.api.RaldazaApi
import id.raldaza.api.LoginSession
import id.raldaza.api.Report
import id.raldaza.api.StorageClient
import id.raldaza.api.VideoPart
import id.raldaza.api.VideoStartBody
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.session.SessionController
import id.raldaza.session.SessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class UploadCoordinator(
    private val api: RaldazaApi,
    private val session: SessionController,
    private val queue: ReportQueue,
    private val storage: StorageClient,
    private val files: PrivateMediaStore,
) {

    /**
     * Uploads the job's video: starts (or resumes) the multipart upload, PUTs each part not yet
     * recorded, then the thumbnails, and completes the video with the parts in order. A storage
     * NoSuchUpload starts the upload over once with restart set.
     */
    suspend fun send(owner: Long, uuid: String) {
        val state = session.state.value
        // Stops silently when nobody is logged in or the job belongs to another user.
        val login = state.session?.takeIf { it.user.id == owner } ?: return
        // This return comes before the try, so no release runs for a lease that was never claimed.
        var lease = queue.claim(owner, uuid) ?: return
        try {
            var job = queue.get(owner, uuid) ?: return
            val video = job.video ?: return
            if (job.stage == QueueStage.Complete || !job.photoConfirmed) return
            // A job without its report id gets the report back from the server first.
            val reportId = job.reportId ?: reconcileReport(job, login, job.uuid)?.let { queue.acknowledge(lease, it)?.reportId } ?: return
            var restart = false
            // A job already at Finalizing skips the loop and goes straight to completion.
            while (job.stage != QueueStage.Finalizing) {
                ensureSessionUnchanged(state, login)
                try {
                    val started = api.startVideo(
                        login.token, reportId,
                        VideoStartBody(video.recordedAt, video.durationSeconds, video.sizeBytes, video.thumbnails.size, restart, job.notes),
                    )
                    // The new lease replaces the old one for every later queue call; null ends the
                    // run.
                    lease = queue.beginMultipart(lease, started.upload_id, started.part_size) ?: return
                    job = queue.get(owner, uuid) ?: return
                    val partSize = started.part_size
                    // Parts already recorded are kept; the others get fresh URLs when the start
                    // did not hand them all out.
                    val missing = (1..((video.sizeBytes + partSize - 1) / partSize).toInt()).filter { number -> job.parts.none { it.number == number } }
                    // The start's URL list is used only if it covers every missing number;
                    // otherwise only the missing ones are requested.
                    val urls = started.part_urls.takeIf { list -> missing.all { n -> list.any { it.part_number == n } } }
                        ?: api.videoParts(login.token, reportId, missing).part_urls
                    for (part in urls.filter { it.part_number in missing }.sortedWith(PartUrlNumberComparator())) {
                        ensureSessionUnchanged(state, login)
                        // For part 3 of a 25-byte video with 10-byte parts, the offset is 20 and
                        // minOf reads 5 bytes.
                        val offset = partSize * (part.part_number - 1)
                        val bytes = files.read(owner, video.path, offset, minOf(partSize, video.sizeBytes - offset).toInt())
                        // A null etag throws here and ends the upload; the finally block still
                        // releases the lease.
                        val etag = requireNotNull(storage.put(part.url, bytes, "video/mp4"))
                        queue.recordPart(lease, UploadedPart(part.part_number, etag, bytes.size.toLong()))
                    }
                    for (thumbnail in started.thumbnail_urls) {
                        val queued = video.thumbnails.firstOrNull { it.sort == thumbnail.sort } ?: continue
                        // Re-reads the stored job, because the captured video object does not
                        // reflect thumbnails recorded after it was read.
                        if (queue.get(owner, uuid)?.video?.thumbnails?.firstOrNull { it.sort == queued.sort }?.uploaded == true) continue
                        ensureSessionUnchanged(state, login)
                        storage.put(thumbnail.url, files.read(owner, queued.path, 0, queued.sizeBytes.toInt()), "image/jpeg")
                        queue.recordThumbnail(lease, queued.sort)
                    }
                    if (!queue.markFinalizing(lease)) return
                    job = queue.get(owner, uuid) ?: return
                } catch (failure: ApiFailure) {
                    // Only one restart is allowed: any other failure, or a second NoSuchUpload,
                    // propagates.
                    if (failure.storageCode != "NoSuchUpload" || restart) throw failure
                    restart = true
                }
            }
            ensureSessionUnchanged(state, login)
            val parts = job.parts.sortedWith(UploadedPartNumberComparator()).map { VideoPart(it.number, it.etag) }
            queue.acknowledge(lease, api.completeVideo(login.token, reportId, parts))
        } finally {
            // NonCancellable lets the release run even when the coroutine is being cancelled,
            // including by ensureSessionUnchanged.
            withContext(NonCancellable) { queue.release(lease) }
        }
    }

    /**
     * Throws if the epoch moved, the login session object changed, or the controller is busy.
     * Because the exception is a CancellationException, coroutine code treats it as cancellation
     * rather than as an error.
     */
    private fun ensureSessionUnchanged(state: SessionState, session: LoginSession) {
        if (
            this.session.state.value.epoch != state.epoch ||
            this.session.state.value.session != session ||
            this.session.state.value.busy
        ) {
            throw CancellationException("Sesi pengiriman berubah.")
        }
    }

    private suspend fun reconcileReport(
        job: QueueJob,
        session: LoginSession,
        uuid: String,
    ): Report? {
        // All three attempts reuse the job's uuid; a 409 for that uuid comes back as the server's
        // own report (RaldazaApi settles it).
        if (job.photoTakenAt != null) {
            // With a known photo time, the report is created with that time and returned directly.
            api.createReport(
                token = session.token,
                plantingId = job.plantingId,
                uuid = uuid,
                photoTakenAt = job.photoTakenAt,
                notes = job.notes,
                recordedAt = job.recordedAt,
            ).data.let { return it }
        }

        // Coba konfirmasi laporan yang sudah ada; bila gagal, buat laporan tanpa foto.
        job.reportId?.let { reportId ->
            try {
                // Any failure to confirm is swallowed and falls through to creating a report
                // without a photo.
                api.confirmPhoto(session.token, reportId)
            } catch (e: Exception) {
                null
            }?.let { return it }
        }

        return api.createReport(
            token = session.token,
            plantingId = job.plantingId,
            uuid = uuid,
            photoTakenAt = null,
            notes = job.notes,
            recordedAt = job.recordedAt,
        ).data
    }
}
