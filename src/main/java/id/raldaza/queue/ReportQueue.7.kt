package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.CapturedPhoto
import id.raldaza.capture.CapturedVideo
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Flexible report enqueue and draft photo addition, both guarded by the queue's lock.
class ReportQueue {

    /**
     * Mutex is not reentrant, so neither locked method may call the other.
     */
    private val lock = Mutex()

    suspend fun enqueueFlexibleReport(
        ownerId: Long,
        planting: Planting,
        photo: CapturedPhoto?,
        video: CapturedVideo?,
        notes: String?,
        stage: QueueStage,
    ): QueueJob {
        // The lookup and the save share one lock, so two concurrent calls cannot both see no job
        // and each create one.
        lock.withLock {
            require(ownerId > 0 && planting.id > 0)
            require(
                planting.status in listOf("tanam", "berkembang") &&
                    (planting.journal_enabled || planting.report_state in listOf("due_today", "submitted_today"))
            )
            require(photo != null || video != null || !notes.isNullOrBlank()) {
                "Minimal sertakan foto, video, atau catatan laporan."
            }
            if (photo != null) {
                require(photo.ownerId == ownerId)
                // Unless journaling is on, the photo's date in the planting's timezone must equal
                // local_date.
                require(
                    planting.journal_enabled ||
                        Instant.parse(photo.takenAt).toLocalDateTime(TimeZone.of(planting.timezone)).date ==
                        LocalDate.parse(planting.local_date)
                )
            }
            if (video != null) {
                require(video.ownerId == ownerId)
                require(video.durationSeconds in 1..300)
                require(video.thumbnailPaths.size in 3..5)
                // The short side must be exactly 480 and the long side at most 854, so 854x480 or
                // 480x854 pass.
                require(minOf(video.width, video.height) == 480 && maxOf(video.width, video.height) <= 854)
                // Fails on a malformed recording timestamp.
                Instant.parse(video.recordedAt)
                // A video may not be recorded before the accompanying photo.
                require(photo == null || Instant.parse(video.recordedAt) >= Instant.parse(photo.takenAt))
            }
            val previous = enqueueFlexibleReportExisting(planting, this, ownerId)
            // A completed job, or one past Draft with a confirmed photo, is returned unchanged and
            // nothing is saved.
            if (previous != null && (
                    previous.stage == QueueStage.Complete ||
                        (previous.stage != QueueStage.Draft && previous.photoConfirmed)
                    )
            ) return previous
            // Reusing the existing uuid makes a repeat call update the same job.
            val jobUuid = previous?.uuid ?: Uuid.random().toString()
            // The save runs non-cancellable so a started write always finishes. If the caller was
            // cancelled meanwhile, the next line then throws, even though the job is already
            // stored.
            val saved = withContext(NonCancellable) {
                saveFlexibleReport(previous, photo, this@ReportQueue, ownerId, jobUuid, video, stage, planting, notes)
            }
            coroutineContext.ensureActive()
            return saved
        }
    }

    private suspend fun enqueueFlexibleReportExisting(planting: Planting, queue: ReportQueue, ownerId: Long): QueueJob? =
        withContext(Dispatchers.Default) { queue.findExistingJob(planting.id, ownerId) }
    suspend fun addPhotoToDraft(
        ownerId: Long,
        planting: Planting,
        photo: CapturedPhoto,
    ): QueueJob? {
       lock.withLock {
           require(ownerId > 0 && photo.ownerId == ownerId && planting.id > 0)
           require(planting.status in listOf("tanam", "berkembang"))
           require(planting.journal_enabled || planting.report_state in listOf("due_today", "submitted_today"))
           require(
               planting.journal_enabled ||
                   Instant.parse(photo.takenAt).toLocalDateTime(TimeZone.of(planting.timezone)).date ==
                   LocalDate.parse(planting.local_date)
           )
           val previous = addPhotoToDraftExisting(planting, this, ownerId)
           if (previous != null && (
                 previous.stage == QueueStage.Complete ||
                 (previous.stage != QueueStage.Draft && previous.photoConfirmed)
             )) return previous
           // When the photos list is empty, the single photoPath/photoTakenAt pair becomes one
           // QueuedPhoto with index 1.
           var existing = previous?.photos?.takeIf { it.isNotEmpty() } ?: listOfNotNull(previous?.let {
                it.photoPath?.let { path -> it.photoTakenAt?.let { at -> QueuedPhoto(1, path, at) } }
            })
            // Fewer than 5 existing photos means at most 5 once this one is added.
            require(existing.size < 5) { "Maksimal 5 foto per catatan." }
            val jobUuid = previous?.uuid ?: Uuid.random().toString()
            val saved = withContext(NonCancellable) {
                saveDraftPhoto(previous, this@ReportQueue, ownerId, jobUuid, photo, existing, planting)
            }
            coroutineContext.ensureActive()
            return saved
        }
    }

}
