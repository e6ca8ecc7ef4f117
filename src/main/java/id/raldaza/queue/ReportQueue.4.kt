package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.db.LocalDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class ReportQueue(
    private val database: LocalDatabase,
    private val files: PrivateMediaStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Unknown keys are ignored, so stored job JSON with extra fields still decodes.
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    private suspend fun cleanup(job: QueueJob) {
        job.photoPath?.let { files.delete(job.ownerId, it) }
        job.photos.forEach { files.delete(job.ownerId, it.path) }
        job.video?.let { video ->
            files.delete(job.ownerId, video.path)
            video.thumbnails.forEach { files.delete(job.ownerId, it.path) }
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    suspend fun recover(ownerId: Long, planting: Planting, report: Report): QueueJob? = lock.withLock {
        require(ownerId > 0 && planting.id > 0 && planting.today_report?.client_uuid == report.client_uuid)
        require(report.id > 0 && report.scheduled_date == planting.local_date)
        // Both parses only validate: a malformed UUID or date throws here, before anything is read
        // or written.
        Uuid.parse(report.client_uuid)
        LocalDate.parse(report.scheduled_date)
        // Any other status fails this require with IllegalArgumentException.
        require(report.upload_status in listOf("photo_pending", "photo_uploaded", "video_uploading", "complete"))
        // NonCancellable lets the read-then-insert transaction finish even if the caller is
        // cancelled partway, and the work runs off the caller's thread.
        withContext(NonCancellable + Dispatchers.Default) {
        database.database.transactionWithResult {
            val existing = database.database.raldazaQueries.jobForDay(ownerId, planting.id, report.scheduled_date)
                .executeAsOneOrNull()
                ?.let { json.decodeFromString<QueueJob>(it) }
            if (existing != null) {
                // A stored job for this day is only reused when it belongs to the same report.
                if (existing.uuid == report.client_uuid) existing else null
            } else {
                // photo_pending becomes a Failed job that needs no video and asks for a photo.
                // photo_uploaded and video_uploading resume at AwaitingVideo.
                val completed = report.upload_status == "complete"
                val photoMissing = report.upload_status == "photo_pending"
                val recovered = QueueJob(
                    ownerId = ownerId,
                    plantingId = planting.id,
                    scheduledDate = report.scheduled_date,
                    uuid = report.client_uuid,
                    stage = when {
                        completed -> QueueStage.Complete
                        photoMissing -> QueueStage.Failed
                        else -> QueueStage.AwaitingVideo
                    },
                    requiresVideo = !photoMissing,
                    timezone = planting.timezone,
                    serverReportId = report.id,
                    lastErrorMessage = "Foto belum tersedia. Ambil foto untuk melanjutkan laporan.".takeIf { photoMissing },
                    createdAtEpochMillis = clock(),
                )
                database.database.raldazaQueries.insertJob(
                    ownerId,
                    recovered.uuid,
                    recovered.plantingId,
                    recovered.scheduledDate,
                    json.encodeToString(recovered),
                )
                recovered
            }
        }
        }
    }
}
