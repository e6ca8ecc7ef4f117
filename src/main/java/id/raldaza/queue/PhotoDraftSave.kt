/*
 * Adds a captured photo to a queued report draft and stores it, claiming the job first when a
 * recovered job is given. The photo file is saved through queue.files and appended to the photo
 * list, and the first photo's path and time fill the job's main photo fields. The draft is written
 * on Dispatchers.Default through persistDraft, which hands the lease to writeJob. When a saved
 * file's draft fails to store, the file is discarded, but a stored job equal to the draft still
 * counts as success.
 */
package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.CapturedPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import kotlin.jvm.internal.Ref

/**
 * Adds one captured photo to the report draft. A recovered draft is claimed first; while another
 * operation holds it, the photo is refused.
 */
internal class PhotoDraftSave(
    private val recovered: QueueJob?,
    private val queue: ReportQueue,
    private val ownerId: Long,
    private val uuid: String,
    private val photo: CapturedPhoto,
    private val currentPhotos: List<QueuedPhoto>,
    private val planting: Planting,
) {
    suspend operator fun invoke(): QueueJob {
        // Without a recovered job nothing is claimed and lease stays null; a null claim means the
        // job is held elsewhere, so the save fails.
        val lease = recovered?.let { queue.claim(ownerId, uuid) ?: error("Laporan sedang diproses. Coba lagi.") }
        var job: QueueJob? = null
        var savedPath: String? = null
        try {
            savedPath = queue.files.savePhoto(ownerId, uuid, photo.path)
            // Indexes are 1-based, so with two current photos the new one gets index 3.
            val newPhoto = QueuedPhoto(currentPhotos.size + 1, savedPath, photo.takenAt)
            val photos = currentPhotos + newPhoto
            val first = photos.first()
            val base = recovered ?: QueueJob(
                ownerId = ownerId,
                plantingId = planting.id,
                scheduledDate = if (planting.journal_enabled) {
                    // With journaling on, the date is the photo's date in the planting's zone, so
                    // a late UTC photo can land on the next day east of UTC.
                    Instant.parse(photo.takenAt).toLocalDateTime(TimeZone.of(planting.timezone)).date.toString()
                } else {
                    planting.local_date
                },
                uuid = uuid,
                stage = QueueStage.Draft,
                recordedAt = if (planting.journal_enabled) photo.takenAt else null,
            )
            // Each save over a recovered job raises its generation by one, while a new job starts
            // at 0.
            val generation = recovered?.let { it.generation + 1 } ?: 0L
            val draft = base.copy(
                stage = QueueStage.Draft,
                photoPath = first.path,
                photoTakenAt = first.takenAt,
                timezone = planting.timezone,
                generation = generation,
                updatedAt = queue.clock(),
                lastError = null,
                photos = photos,
            )
            // Set before writing so the catch block can compare it with the stored job.
            job = draft
            withContext(Dispatchers.Default) {
                persistDraft(queue, lease, ownerId, uuid, planting, draft)
            }
            return draft
        } catch (failure: Exception) {
            // Only this call's file is passed; if savePhoto itself threw, the list is empty.
            queue.discardUnreferenced(ownerId, uuid, listOfNotNull(savedPath))
            // Cancellation skips the stored-job check and is rethrown.
            if (failure !is CancellationException && job != null) {
                // The draft may already be stored despite the failure; then it counts as saved.
                val durable = queue.jobToJoinOffMain(planting, ownerId)
                if (durable != null && durable == job) return durable
            }
            throw failure
        } finally {
            // Hand the claim back at the generation the stored job has now.
            if (lease != null) {
                // If the job no longer exists, no release is made.
                queue.get(ownerId, uuid)?.let { current ->
                    queue.release(lease.copy(generation = current.generation))
                }
            }
        }
    }
}

// Writes the draft: inserted when new, else rewritten under the claimed lease.
private suspend fun persistDraft(queue: ReportQueue, lease: JobLease?, ownerId: Long, uuid: String, planting: Planting, draft: QueueJob) =
    queue.writeJob(Ref.ObjectRef<JobLease?>().also { it.element = lease }, ownerId, uuid, planting, draft)
