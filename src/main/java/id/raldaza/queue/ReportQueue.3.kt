package id.raldaza.queue

import id.raldaza.api.Report
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ReportQueue(
    private val settings: QueueSettings,
    private val files: QueueFileStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val uuid: () -> String = { java.util.UUID.randomUUID().toString() },
) {
    suspend fun retry(ownerId: Long, uuid: String): Boolean {
        val current = get(ownerId, uuid) ?: return false
        // Checked before claiming so an ineligible job never takes a lease; a null retryAt counts
        // as 0, so retry is allowed now.
        if (current.stage != QueueStage.Failed || !current.retryable || (current.retryAt ?: 0) > clock()) return false
        // NonCancellable so a claimed lease is always released; cancellation is raised afterwards
        // by ensureActive.
        val changed = withContext(NonCancellable) {
            val lease = claim(ownerId, uuid) ?: return@withContext null
            try {
                mutate(lease) {
                    // Checked again under the lease, since the job can change between the read
                    // above and the claim.
                    if (it.stage != QueueStage.Failed ||
                        !it.retryable ||
                        (it.retryAt ?: 0) > clock()
                    ) {
                        null
                    } else {
                        it.copy(
                            stage = when {
                                // Resume at the first unfinished step: photo, then waiting for a
                                // video, then the video upload.
                                !it.photoConfirmed -> QueueStage.PhotoQueued
                                it.video == null -> QueueStage.AwaitingVideo
                                else -> QueueStage.VideoQueued
                            },
                            message = null,
                            retryAt = null,
                        )
                    }
                }
            } finally {
                release(lease)
            }
        }
        currentCoroutineContext().ensureActive()
        return changed != null
    }

    /** Applies the server's Report for this job's UUID to the leased job. */
    suspend fun acknowledge(lease: JobLease, report: Report): QueueJob? {
        val finished = mutate(lease) {
            // A report with another UUID or date, or a non-positive id, throws instead of updating
            // the job.
            require(
                report.id > 0 &&
                    report.client_uuid == it.uuid &&
                    report.scheduled_date == it.scheduledDate,
            )
            // Once a report id is stored, only that same id is accepted.
            require(it.reportId == null || it.reportId == report.id)
            require(
                report.upload_status in listOf(
                    "photo_pending",
                    "photo_uploaded",
                    "video_uploading",
                    "complete",
                ),
            )
            // Complete is final; later acknowledgements leave it unchanged.
            if (it.stage == QueueStage.Complete) return@mutate it
            // A job that carries a video but no photo goes back to the video stage.
            if (it.video != null && it.photoPath == null && it.photoTakenAt == null && it.stage != QueueStage.Finalizing) {
                return@mutate it.copy(
                    stage = QueueStage.VideoQueued,
                    photoConfirmed = true,
                    reportId = report.id,
                    lastError = null,
                )
            }
            if (report.upload_status == "complete") {
                return@mutate it.copy(
                    stage = QueueStage.Complete,
                    photoConfirmed = true,
                    reportId = report.id,
                    lastError = null,
                )
            }
            if (report.upload_status != "photo_pending") {
                return@mutate it.copy(
                    stage = if (it.video == null) QueueStage.AwaitingVideo else QueueStage.VideoQueued,
                    photoConfirmed = true,
                    reportId = report.id,
                    lastError = null,
                )
            }
            // The server still awaits the photo: an unconfirmed job moves to uploading with the id
            // recorded, a confirmed one stays as is.
            if (!it.photoConfirmed) return@mutate it.copy(
                stage = QueueStage.PhotoUploading,
                reportId = report.id,
            )
            it
        }
        // Cleanup of a completed job runs even if the caller is cancelled.
        if (finished?.stage == QueueStage.Complete) withContext(NonCancellable) { cleanup(finished) }
        currentCoroutineContext().ensureActive()
        return finished
    }

    suspend fun cleanupCompleted(ownerId: Long) = withContext(NonCancellable) {
        jobs(ownerId).first().filter { it.stage == QueueStage.Complete }.forEach { cleanup(it) }
    }
}
