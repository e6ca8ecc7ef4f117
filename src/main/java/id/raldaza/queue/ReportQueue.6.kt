package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.CapturedPhoto
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.db.LocalDatabase
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ReportQueue(
    private val database: LocalDatabase,
    private val files: PrivateMediaStore,
    private val json: Json,
) {
    private val lock = Mutex()

    suspend fun get(ownerId: Long, uuid: String): QueueJob? = withContext(Dispatchers.Default) {
        database.database.raldazaQueries.readJob(ownerId, uuid).executeAsOneOrNull()?.let { payload ->
            json.decodeFromString<QueueJob>(payload)
        }
    }

    /**
     * Deletes staged paths that the stored job does not reference. If the job is missing, all of
     * them go. If reading it fails, nothing is deleted.
     */
    private suspend fun discardUnreferenced(ownerId: Long, uuid: String, stagedPaths: List<String>) {
        withContext(NonCancellable) {
            val job = try {
                get(ownerId, uuid)
            } catch (_: Exception) {
                return@withContext
            }
            val referenced = buildSet {
                job?.photoPath?.let(::add)
                job?.photos.orEmpty().forEach { add(it.path) }
                job?.video?.let { video ->
                    add(video.path)
                    video.thumbnails.forEach { add(it.path) }
                }
            }
            stagedPaths.filterNot(referenced::contains).forEach { path ->
                files.delete(ownerId, path)
            }
        }
    }

    @OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
    suspend fun enqueuePhoto(
        ownerId: Long,
        planting: Planting,
        photo: CapturedPhoto,
    ): QueueJob? = lock.withLock {
        // The mutex keeps two callers from both creating a job for the same planting.
        require(ownerId > 0 && photo.ownerId == ownerId && planting.id > 0)
        require(planting.status in listOf("tanam", "berkembang") && planting.report_state == "due_today")
        // Unless journaling is enabled, the photo must be taken on the planting's local date in
        // the planting's own timezone. A bad timestamp, zone or date throws.
        require(
            planting.journal_enabled || Instant.parse(photo.takenAt)
                .toLocalDateTime(TimeZone.of(planting.timezone)).date == LocalDate.parse(planting.local_date)
        )
        val existingJob = enqueuePhotoExisting(planting, ownerId)
        // A job that already has a photo, is confirmed, or is complete is returned unchanged, so
        // repeated calls stage no new file.
        if (existingJob != null && (existingJob.photoPath != null || existingJob.photoConfirmed || existingJob.stage == QueueStage.Complete)) {
            return existingJob
        }
        // Reusing the existing uuid makes the upsert replace that job instead of adding a second
        // one for the planting.
        val uuid = existingJob?.uuid ?: Uuid.random().toString()
        // NonCancellable keeps staging and the database write together: the staged file ends up
        // either referenced by a saved job or deleted, even if the caller is cancelled partway.
        val saved = withContext(NonCancellable) {
            val staged = files.stageStrict(ownerId, uuid, planting.id, photo)
            try {
                val job = (existingJob ?: QueueJob(
                    id = 0,
                    uuid = uuid,
                    ownerId = ownerId,
                    plantingId = planting.id,
                    stage = QueueStage.WaitingPhoto,
                    clientPhotoUuid = null,
                    mediaContentHash = null,
                    thumbnailHash = null,
                    ntfyPublishedAtMs = null,
                    supportToken = null,
                    note = null,
                    photoPath = null,
                    createdAtMs = photo.capturedAtEpochMilliseconds,
                    updatedAtMs = currentTimeMillis(),
                    lastError = null,
                    nextAttemptAtMs = currentTimeMillis(),
                    attemptCount = 0,
                    reportId = null,
                    photoConfirmed = false,
                    note_published = false,
                    day_number = planting.monitoring_day,
                    trimmedPhotoCleaned = false,
                    trimmedThumbnailCleaned = false,
                    needsForegroundRefresh = false,
                )).copy(
                    photoPath = staged.mediaPath,
                    clientPhotoUuid = photo.clientPhotoUuid,
                    mediaContentHash = staged.mediaHash,
                    thumbnailHash = staged.thumbnailHash,
                    photoConfirmed = existingJob?.reportId != null,
                    stage = QueueStage.WaitingPhoto,
                    updatedAtMs = currentTimeMillis(),
                )
                database.write { upsertJob(job.payloadJson(json)) }
                job
            } catch (error: Exception) {
                // Remove the staged file so it is not left behind without a job.
                files.delete(ownerId, staged.mediaPath)
                // The original error still reaches the caller after cleanup.
                throw error
            }
        }
        // The job is already saved at this point, but a caller cancelled during the
        // non-cancellable block still gets its cancellation here.
        currentCoroutineContext().ensureActive()
        saved
    }

    private suspend fun enqueuePhotoExisting(planting: Planting, ownerId: Long): QueueJob? =
        withContext(Dispatchers.Default) {
            // An unpublished job for the planting is preferred, then a completed terminal one;
            // null means a new job is needed.
            database.database.raldazaQueries.findJob(ownerId, planting.id)
                .executeAsList()
                .mapNotNull { row -> row.payload_json?.let { json.decodeFromString<QueueJob>(it) } }
                .firstOrNull { !it.note_published }
                ?: database.database.raldazaQueries.readTerminalByPlanting(ownerId, planting.id)
                    .executeAsList()
                    .mapNotNull { row -> row.payload_json?.let { json.decodeFromString<QueueJob>(it) } }
                    .firstOrNull { it.stage == QueueStage.Complete }
        }

}

private fun QueueJob.payloadJson(json: Json): String =
    json.encodeToString(QueueJob.serializer(), this)
