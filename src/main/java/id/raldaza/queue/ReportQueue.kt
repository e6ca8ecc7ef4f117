/*
 * Keeps report upload jobs in a local database, one JSON payload per owner and job UUID, and moves
 * each job through its stages under short database leases. A caller claims a lease and passes it
 * to the record, mark and fail methods. Each of these changes goes through mutate, which holds the
 * in-process mutex, checks that the lease is still active with the same generation, reads the job,
 * applies a change and writes it back in one transaction. Restarting an upload or editing a draft
 * bumps the generation, so a lease still carrying the old number fails that check. The enqueue and
 * recover paths hold the same mutex to create or join the job for a planting's day, and completed
 * jobs have their private media files deleted.
 */
package id.raldaza.queue

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.capture.CapturedPhoto
import id.raldaza.capture.CapturedVideo
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.db.LocalDatabase
import id.raldaza.db.RaldazaQueries
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Works on the given database and private media store, with a clock returning epoch milliseconds
 * that every lease check, retryAt comparison and updatedAt stamp reads; a fixed function can be
 * passed to control time.
 */
class ReportQueue(
    internal val database: LocalDatabase,
    internal val files: PrivateMediaStore,
    internal val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Decodes stored payloads while ignoring keys that QueueJob does not declare, so a payload
    // with extra fields still loads.
    internal val json = Json { ignoreUnknownKeys = true }
    // Guards callers within this instance only. Kotlin's Mutex is not reentrant, so code already
    // holding it must not call mutate, which takes it again.
    private val lock = Mutex()

    // Parses one stored payload column; a malformed payload throws a serialization exception out
    // to the caller.
    private fun rowToJob(payload: String): QueueJob = json.decodeFromString(QueueJob.serializer(), payload)

    // Writes the job's payload and generation; the lease columns stay as they are.
    private fun saveJob(queries: RaldazaQueries, job: QueueJob) {
        queries.upsertJob(job.ownerId, job.uuid, job.plantingId, job.scheduledDate, job.generation, job.payloadJson(json))
    }

    // Emits the owner's whole job list again each time the query result changes, decoded and
    // ordered by updatedAt from oldest to newest; querying and decoding run on
    // Dispatchers.Default.
    fun jobs(ownerId: Long): Flow<List<QueueJob>> = flow {
        emitAll(
            database.database.raldazaQueries.jobsForOwner(ownerId)
                .asFlow()
                .mapToList(Dispatchers.Default)
                .map { rows -> rows.map(::rowToJob).sortedBy { it.updatedAt } },
        )
    }.flowOn(Dispatchers.Default)

    // Writes a fresh random lease id with an expiry of now plus the lease duration, then reads it
    // back. The read yields the job's generation only if this id is the active, unexpired lease,
    // so null means the claim did not take hold.
    suspend fun claim(ownerId: Long, uuid: String): JobLease? = withContext(Dispatchers.Default) {
        val queries = database.database.raldazaQueries
        val now = clock()
        val leaseId = Uuid.random().toString()
        // A lease runs for five minutes.
        queries.claimLease(leaseId, now + LEASE_DURATION_MS, ownerId, uuid, now)
        // The generation read back is stored in the lease; mutate later accepts writes only while
        // the stored generation still equals it.
        queries.activeLease(ownerId, uuid, leaseId, now).executeAsOneOrNull()?.let {
            JobLease(ownerId, uuid, it, leaseId)
        }
    }

    // Checks and releases in one transaction, and only when the lease is still active and its
    // generation matches. It returns false, releasing nothing, when the lease expired, was taken
    // over, or the job's generation moved on.
    suspend fun release(lease: JobLease): Boolean = withContext(Dispatchers.Default) {
        database.database.transactionWithResult {
            val queries = database.database.raldazaQueries
            val current = queries.activeLease(lease.ownerId, lease.uuid, lease.id, clock()).executeAsOneOrNull()
            if (current != lease.generation) return@transactionWithResult false
            queries.releaseLease(lease.ownerId, lease.uuid, lease.generation, lease.id)
            true
        }
    }

    // Runs one guarded read-modify-write. It returns null without writing when the lease no longer
    // matches, the job row is missing, or change returns null; otherwise it saves and returns the
    // changed job. An exception thrown inside change, such as a failed require, rolls the
    // transaction back and propagates.
    private suspend fun mutate(lease: JobLease, change: (QueueJob) -> QueueJob?): QueueJob? =
        lock.withLock {
            // The write completes even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                // Database work runs on Dispatchers.Default rather than the caller's dispatcher.
                withContext(Dispatchers.Default) {
                    database.database.transactionWithResult {
                        val queries = database.database.raldazaQueries
                        val generation = queries.activeLease(lease.ownerId, lease.uuid, lease.id, clock())
                            .executeAsOneOrNull()
                        if (generation != lease.generation) return@transactionWithResult null
                        val current = queries.readJob(lease.ownerId, lease.uuid).executeAsOneOrNull()
                            ?.let(::rowToJob) ?: return@transactionWithResult null
                        // change receives the freshly read row, not any copy the caller holds, so
                        // every check inside it is made against the stored state.
                        change(current)?.also { saveJob(queries, it) }
                    }
                }
            }
        }

    // Starts or resumes the multipart upload of the job's video and returns the lease to use from
    // then on, or null when the job is complete or the lease no longer matches.
    suspend fun beginMultipart(
        lease: JobLease,
        uploadId: String,
        partSize: Long,
    ): JobLease? {
        // Parts are exactly 5 MiB.
        require(uploadId.isNotBlank() && uploadId.length <= 2048 && partSize == 5_242_880L)
        val next = mutate(lease) { job ->
            if (job.stage == QueueStage.Complete) return@mutate null
            // Throws when the photo is not confirmed or no video is attached; the transaction
            // rolls back and nothing is written.
            require(job.photoConfirmed && job.video != null)
            // Same upload id and part size means a resume: only the stage changes, recorded parts
            // and thumbnail flags are kept, and the generation stays, so the caller's lease
            // remains valid.
            if (job.uploadId == uploadId && job.partSize == partSize) {
                job.copy(stage = QueueStage.VideoUploading)
            } else {
                // A different upload starts over: the generation bumps, parts reset, and every
                // thumbnail is marked not uploaded again.
                job.copy(
                    generation = job.generation + 1,
                    stage = QueueStage.VideoUploading,
                    uploadId = uploadId,
                    partSize = partSize,
                    parts = emptyList(),
                    video = job.video.copy(
                        thumbnails = job.video.thumbnails.map {
                            it.copy(uploaded = false)
                        },
                    ),
                )
            }
        }
        // The write has already committed; if the caller was cancelled meanwhile, this throws
        // CancellationException instead of returning the new lease.
        currentCoroutineContext().ensureActive()
        // After a new upload id the returned lease carries the bumped generation, and the lease
        // passed in no longer passes mutate's check.
        return next?.let { lease.copy(generation = it.generation) }
    }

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
            // Ceiling division. For example, a 12,582,912-byte video with 5,242,880-byte parts
            // gives (12,582,912 + 5,242,879) / 5,242,880 = 3 parts.
            val maxParts = (queued.sizeBytes + partSize - 1) / partSize
            require(current.uploadId != null && part.number in 1..maxParts)
            // Every part except the last must be exactly partSize, and the last carries the
            // remainder. In the example above, part 3 expects min(12,582,912, 15,728,640) −
            // 10,485,760 = 2,097,152 bytes, while part 1 expects 5,242,880.
            val expectedBytes = queued.sizeBytes.coerceAtMost(partSize * part.number) - partSize * (part.number - 1)
            require(part.bytes == expectedBytes && part.etag.isNotBlank() && part.etag.length <= 1_024)
            // Removing any record with the same number first makes a re-sent part replace the
            // earlier one, so summed bytes never count a part twice; the list stays sorted by
            // number.
            val parts = (current.parts.filterNot { it.number == part.number } + part).sortedBy { it.number }
            val withParts = current.copy(parts = parts)
            withParts.copy(progressPercent = acknowledgedProgress(withParts))
        }
        // A cancelled caller gets CancellationException here even though the part was saved.
        coroutineContext.ensureActive()
        return job != null
    }

    // Counts acknowledged bytes over the video plus all of its thumbnails. For example, a
    // 10,000,000-byte video, three 100,000-byte thumbnails, parts totalling 5,000,000 bytes and
    // one uploaded thumbnail give (5,000,000 + 100,000) × 100 / 10,300,000 = 49 after integer
    // division.
    private fun acknowledgedProgress(job: QueueJob): Int {
        val video = requireNotNull(job.video)
        val uploaded = job.parts.sumOf { it.bytes } + video.thumbnails.filter { it.uploaded }.sumOf { it.sizeBytes }
        val total = video.sizeBytes + video.thumbnails.sumOf { it.sizeBytes }
        // The Long result is clamped to 0..100 before it is narrowed to Int.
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
            // When the photos list is empty, a job holding only photoPath is viewed as one photo
            // with sort 1 and an empty takenAt if none is stored. With neither, the list stays
            // empty and the require below throws.
            val photos = current.photos.ifEmpty {
                listOfNotNull(current.photoPath?.let { path ->
                    QueuedPhoto(1, path, current.photoTakenAt.orEmpty())
                })
            }
            require(photos.any { it.sort == sort })
            // The possibly synthesized list is written back, so from then on the job stores its
            // photos in the list explicitly.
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
            // An unknown sort throws and rolls back, so nothing is written.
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
            // Exact byte equality: in the 12,582,912-byte example, parts 1 to 3 must all be
            // recorded. A missing part or any thumbnail still pending leaves the stage unchanged
            // and makes the call return false.
            if (current.parts.sumOf { it.bytes } != video.sizeBytes ||
                video.thumbnails.any { !it.uploaded }
            ) {
                return@mutate null
            }
            // Progress is forced to 100 here instead of being recomputed.
            current.copy(stage = QueueStage.Finalizing, progressPercent = 100)
        }
        coroutineContext.ensureActive()
        return job != null
    }

    /**
     * Marks the job failed with a message capped at 500 characters; repeated failures count as one attempt.
     */
    suspend fun fail(lease: JobLease, message: String, retryable: Boolean, retryAt: Long? = null): Boolean {
        // retryAt is compared with clock() in retry, so it is an absolute time in epoch
        // milliseconds; null means due at once.
        require(message.isNotBlank() && (retryAt == null || retryAt >= 0))
        val job = mutate(lease) { current ->
            if (current.stage == QueueStage.Complete) {
                return@mutate null
            }
            current.copy(
                stage = QueueStage.Failed,
                lastError = message.take(500),
                retryable = retryable,
                retryAt = retryAt,
                attempts = current.attempts + if (current.stage == QueueStage.Failed) 0 else 1,
            )
        }
        coroutineContext.ensureActive()
        return job != null
    }
    // Returns a failed, retryable job to the stage it needs next once any retryAt time has passed;
    // returns false otherwise.
    suspend fun retry(ownerId: Long, uuid: String): Boolean {
        val current = get(ownerId, uuid) ?: return false
        // This check on a snapshot avoids taking a lease when a retry cannot apply. The same
        // conditions are checked again inside mutate because the job can change in between. A null
        // retryAt counts as 0.
        if (current.stage != QueueStage.Failed || !current.retryable || (current.retryAt ?: 0) > clock()) return false
        // Claiming, changing and releasing run non-cancellable, so the lease is released even if
        // the caller is cancelled.
        val changed = withContext(NonCancellable) {
            // null when another holder has the lease, which makes retry return false.
            val lease = claim(ownerId, uuid) ?: return@withContext null
            try {
                mutate(lease) {
                    if (it.stage != QueueStage.Failed ||
                        !it.retryable ||
                        (it.retryAt ?: 0) > clock()
                    ) {
                        null
                    } else {
                        it.copy(
                            stage = when {
                                !it.photoConfirmed -> QueueStage.PhotoQueued
                                it.video == null -> QueueStage.AwaitingVideo
                                else -> QueueStage.VideoQueued
                            },
                            lastError = null,
                            retryAt = null,
                        )
                    }
                }
            } finally {
                // Released with the lease as claimed: retry does not bump the generation, so it
                // still matches.
                release(lease)
            }
        }
        currentCoroutineContext().ensureActive()
        return changed != null
    }

    /** Applies the server's Report for this job's UUID to the leased job. */
    suspend fun acknowledge(lease: JobLease, report: Report): QueueJob? {
        // Throws and rolls back when the report id is not positive, its UUID or date differ from
        // the job's, it names a report id other than one already stored, or its status is not one
        // of the four known values.
        val finished = mutate(lease) {
            require(
                report.id > 0 &&
                    report.client_uuid == it.uuid &&
                    report.scheduled_date == it.scheduledDate,
            )
            require(it.reportId == null || it.reportId == report.id)
            require(
                report.upload_status in listOf(
                    "photo_pending",
                    "photo_uploaded",
                    "video_uploading",
                    "complete",
                ),
            )
            // A complete job is returned unchanged, so acknowledging it again still triggers the
            // file cleanup below.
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
            // The complete status wins over every other stage except the Finalizing video case
            // above.
            if (report.upload_status == "complete") {
                return@mutate it.copy(
                    stage = QueueStage.Complete,
                    photoConfirmed = true,
                    reportId = report.id,
                    lastError = null,
                )
            }
            // For photo_uploaded or video_uploading the server already has the photo, so it is
            // confirmed and the job either waits for a video or queues the one it has.
            if (report.upload_status != "photo_pending") {
                return@mutate it.copy(
                    stage = if (it.video == null) QueueStage.AwaitingVideo else QueueStage.VideoQueued,
                    photoConfirmed = true,
                    reportId = report.id,
                    lastError = null,
                )
            }
            // For photo_pending an unconfirmed job moves to PhotoUploading; a job whose photo is
            // already confirmed stays as it is.
            if (!it.photoConfirmed) return@mutate it.copy(
                stage = QueueStage.PhotoUploading,
                reportId = report.id,
            )
            it
        }
        // Files are deleted only after the transaction has committed and only for a complete job,
        // and deletion finishes even if the caller was cancelled.
        if (finished?.stage == QueueStage.Complete) withContext(NonCancellable) { cleanup(finished) }
        currentCoroutineContext().ensureActive()
        return finished
    }

    // Takes one snapshot of the owner's jobs and deletes the files of each complete one; the job
    // rows themselves stay.
    suspend fun cleanupCompleted(ownerId: Long) = withContext(NonCancellable) {
        jobs(ownerId).first().filter { it.stage == QueueStage.Complete }.forEach { cleanup(it) }
    }
    // Deletes every file the job references: the single photo path, each listed photo, the video
    // and its thumbnails. A path that appears both as photoPath and in photos is passed to delete
    // twice.
    private suspend fun cleanup(job: QueueJob) {
        job.photoPath?.let { files.delete(job.ownerId, it) }
        job.photos.forEach { files.delete(job.ownerId, it.path) }
        job.video?.let { video ->
            files.delete(job.ownerId, video.path)
            video.thumbnails.forEach { files.delete(job.ownerId, it.path) }
        }
    }

    // Builds a local job from a server Report for a planting's day when none is stored, holding
    // the mutex so it cannot race the enqueue methods.
    @OptIn(ExperimentalUuidApi::class)
    suspend fun recover(ownerId: Long, planting: Planting, report: Report): QueueJob? = lock.withLock {
        // All validation runs before any write: the planting's today_report must carry the same
        // client UUID, and the report date must equal the planting's local_date.
        require(ownerId > 0 && planting.id > 0 && planting.today_report?.client_uuid == report.client_uuid)
        require(report.id > 0 && report.scheduled_date == planting.local_date)
        // These parses throw on a malformed UUID or date; their results are not used.
        Uuid.parse(report.client_uuid)
        LocalDate.parse(report.scheduled_date)
        require(report.upload_status in listOf("photo_pending", "photo_uploaded", "video_uploading", "complete"))
        withContext(NonCancellable + Dispatchers.Default) {
        database.database.transactionWithResult {
            val existing = database.database.raldazaQueries.jobForDay(ownerId, planting.id, report.scheduled_date)
                .executeAsOneOrNull()
                ?.let { json.decodeFromString<QueueJob>(it) }
            // A stored job for this day with a different UUID makes recover return null and write
            // nothing.
            if (existing != null) {
                // A stored job for this day is only reused when it belongs to the same report.
                if (existing.uuid == report.client_uuid) existing else null
            } else {
                // complete maps to Complete; photo_pending maps to Failed with photoConfirmed
                // false and a fixed user-facing error; photo_uploaded or video_uploading maps to
                // AwaitingVideo with the photo confirmed.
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
                    photoConfirmed = !photoMissing,
                    timezone = planting.timezone,
                    reportId = report.id,
                    lastError = "Foto belum tersedia. Ambil foto untuk melanjutkan laporan.".takeIf { photoMissing },
                    updatedAt = clock(),
                )
                // insertJob is used because this branch runs only when jobForDay found no row for
                // the day.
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
    // Attaches a captured video once the photo is confirmed. If the job already has a
    // video, it is returned unchanged.
    suspend fun attachVideo(
        ownerId: Long,
        uuid: String,
        video: CapturedVideo,
        notes: String?,
    ): QueueJob {
        require(video.ownerId == ownerId && ownerId > 0L)
        // Duration must be 1 to 300 seconds, with 3 to 5 thumbnails, a short side of exactly 480
        // px and a long side of at most 854 px. For example, 854×480 and 480×640 pass, while
        // 720×1280 fails.
        require(video.durationSeconds in 1..300)
        require(video.thumbnailPaths.size in 3..5)
        require(minOf(video.width, video.height) == 480)
        require(maxOf(video.width, video.height) <= 854)
        // Throws on a malformed recording timestamp before any file is touched.
        Instant.parse(video.recordedAt)
        // These checks run on a snapshot before claiming; the same checks are repeated under the
        // lease below.
        val existing = requireNotNull(get(ownerId, uuid))
        require(existing.photoConfirmed && existing.stage != QueueStage.Complete)
        if (existing.video != null) return existing

        // Non-cancellable so that file import, the job update, cleanup and lease release all
        // finish even if the caller is cancelled.
        var created = withContext(NonCancellable) {
            val lease = claim(ownerId, uuid)
                ?: error("Laporan sedang diproses. Coba lagi.")
            // Each path is added the moment its file is imported, so cleanup can remove partial
            // imports when a later step throws.
            val imported = mutableListOf<String>()
            // Set once the job references the imported files, so they are not discarded.
            var committed = false
            // Holds the lease to release. After the generation bump, the lease as claimed would no
            // longer match.
            var activeLease = lease
            try {
                // Re-read under the lease, since another caller may have attached a video between
                // the first check and the claim.
                val current = requireNotNull(get(ownerId, uuid))
                require(current.photoConfirmed && current.stage != QueueStage.Complete)
                if (current.video != null) {
                    // Nothing has been imported yet, so marking this committed only skips an empty
                    // discard.
                    committed = true
                    return@withContext current
                }
                val photoAt = current.photoTakenAt
                if (photoAt != null) {
                    require(
                        Instant.parse(video.recordedAt) >= Instant.parse(photoAt),
                    )
                }
                // One random id names the video and its thumbnails, for example video-<id>.mp4 and
                // thumb-<id>-1.jpg, so each attempt imports under fresh names.
                val id = Uuid.random().toString()
                val importedVideo = video.path.let { original ->
                    files.importFile(ownerId, uuid, "video-$id.mp4", original)
                }!!
                imported += importedVideo.path
                // The limit is 1 to 209,715,200 bytes. The check runs after import, so an
                // oversized file is already listed in imported and gets discarded.
                require(importedVideo.sizeBytes in 1..200L * 1024L * 1024L)
                val thumbnails = video.thumbnailPaths.mapIndexed { index, original ->
                    val thumbnail = files.importFile(
                        ownerId,
                        uuid,
                        "thumb-$id-${index + 1}.jpg",
                        original,
                    )!!
                    imported += thumbnail.path
                    // Each thumbnail must be 1 to 10,485,760 bytes; thumbnails take sort numbers
                    // from 1 in the order their paths were given.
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
                // checkNotNull throws when mutate returned null because the lease was lost, and
                // the catch below then decides whether the attachment still happened.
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
                // Set before any further step can throw, so the finally block never deletes files
                // the job now references.
                committed = true
                activeLease = lease.copy(generation = transferred.generation)
                transferred
            } catch (exception: Exception) {
                // If the job already points at the imported video, the attachment went through.
                val current = try {
                    get(ownerId, uuid)
                } catch (ignored: Exception) {
                    null
                }
                // Rethrows unless the stored video path is one imported by this call; both a
                // failed read and a different path lead to a rethrow.
                if (current?.video?.path !in imported) throw exception
                committed = true
                activeLease = lease.copy(generation = current!!.generation)
                current
            } finally {
                try {
                    // Runs even when the import failed partway; only staged paths that the stored
                    // job does not reference are deleted.
                    if (!committed) discardUnreferenced(ownerId, uuid, imported)
                } finally {
                    // The inner finally makes the release happen even if discarding throws.
                    release(activeLease)
                }
            }
        }
        // A cancelled caller gets CancellationException even though the video may already be
        // attached.
        coroutineContext.ensureActive()
        return created
    }
    // Reads and decodes a single job; returns null when no row exists for this owner and UUID.
    suspend fun get(ownerId: Long, uuid: String): QueueJob? = withContext(Dispatchers.Default) {
        database.database.raldazaQueries.readJob(ownerId, uuid).executeAsOneOrNull()?.let { payload ->
            json.decodeFromString<QueueJob>(payload)
        }
    }

    // Deletes staged files that the stored job does not reference. If the job cannot be read it
    // deletes nothing; a job that does not exist references nothing, so then every staged path is
    // deleted.
    internal suspend fun discardUnreferenced(ownerId: Long, uuid: String, stagedPaths: List<String>) {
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

    // Creates the photo job for the planting's due day, or fills an existing job that has no photo
    // yet, while holding the mutex.
    suspend fun enqueuePhoto(
        ownerId: Long,
        planting: Planting,
        photo: CapturedPhoto,
    ): QueueJob? = lock.withLock {
        // The mutex keeps two callers from both creating a job for the same planting.
        require(ownerId > 0 && photo.ownerId == ownerId && planting.id > 0)
        require(planting.status in listOf("tanam", "berkembang") && planting.report_state == "due_today")
        // Unless journal mode is on, the photo's taken time converted to the planting's time zone
        // must fall on the planting's local date.
        require(
            planting.journal_enabled || Instant.parse(photo.takenAt)
                .toLocalDateTime(TimeZone.of(planting.timezone)).date == LocalDate.parse(planting.local_date)
        )
        val existingJob = jobToJoin(planting, ownerId)
        // An existing job that already has a photo path, has a confirmed photo, or is complete is
        // returned as is, and the new photo is not saved.
        if (existingJob != null && (existingJob.photoPath != null || existingJob.photoConfirmed || existingJob.stage == QueueStage.Complete)) {
            return existingJob
        }
        // Reusing the existing uuid makes the save replace that job instead of adding a second
        // one for the planting.
        val uuid = existingJob?.uuid ?: Uuid.random().toString()
        // The save runs non-cancellable so it is not cut off between its steps.
        val saved = withContext(NonCancellable) {
            savePhotoJob(this@ReportQueue, existingJob, ownerId, uuid, photo, planting)
        }
        currentCoroutineContext().ensureActive()
        saved
    }

    // Creates or updates a report for the planting with any mix of photo, video and notes, in the
    // given stage, which defaults to Draft.
    suspend fun enqueueFlexibleReport(
        owner: Long,
        planting: Planting,
        photo: CapturedPhoto? = null,
        video: CapturedVideo? = null,
        notes: String? = null,
        stage: QueueStage = QueueStage.Draft,
    ): QueueJob {
        lock.withLock {
            require(owner > 0 && planting.id > 0)
            require(
                planting.status in listOf("tanam", "berkembang") &&
                    (planting.journal_enabled || planting.report_state in listOf("due_today", "submitted_today"))
            )
            // At least one of photo, video or non-blank notes is required.
            require(photo != null || video != null || !notes.isNullOrBlank()) {
                "Minimal sertakan foto, video, atau catatan laporan."
            }
            if (photo != null) {
                require(photo.ownerId == owner)
                require(
                    planting.journal_enabled ||
                        Instant.parse(photo.takenAt).toLocalDateTime(TimeZone.of(planting.timezone)).date ==
                        LocalDate.parse(planting.local_date)
                )
            }
            // The video limits match attachVideo's.
            if (video != null) {
                require(video.ownerId == owner)
                require(video.durationSeconds in 1..300)
                require(video.thumbnailPaths.size in 3..5)
                require(minOf(video.width, video.height) == 480 && maxOf(video.width, video.height) <= 854)
                // Fails on a malformed recording timestamp.
                Instant.parse(video.recordedAt)
                // A video may not be recorded before the accompanying photo.
                require(photo == null || Instant.parse(video.recordedAt) >= Instant.parse(photo.takenAt))
            }
            val previous = jobToJoinOffMain(planting, owner)
            // A complete job, or one past Draft with a confirmed photo, is returned unchanged; a
            // draft or an unconfirmed job is passed on and saved over under its own UUID.
            if (previous != null && (
                    previous.stage == QueueStage.Complete ||
                        (previous.stage != QueueStage.Draft && previous.photoConfirmed)
                    )
            ) return previous
            val jobUuid = previous?.uuid ?: Uuid.random().toString()
            // The save runs non-cancellable, and cancellation is only checked after it returns.
            val saved = withContext(NonCancellable) {
                saveFlexibleReport(previous, photo, this@ReportQueue, owner, jobUuid, video, stage, planting, notes)
            }
            coroutineContext.ensureActive()
            return saved
        }
    }

    // Adds one photo to the planting's draft, creating the draft when there is none, while holding
    // the mutex.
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
           val previous = jobToJoinOffMain(planting, ownerId)
           if (previous != null && (
                 previous.stage == QueueStage.Complete ||
                 (previous.stage != QueueStage.Draft && previous.photoConfirmed)
             )) return previous
           // Current photos come from the list, or from photoPath and its taken time as sort 1
           // when the list is empty; a path without a taken time yields no photo.
           var existing = previous?.photos?.takeIf { it.isNotEmpty() } ?: listOfNotNull(previous?.let {
                it.photoPath?.let { path -> it.photoTakenAt?.let { at -> QueuedPhoto(1, path, at) } }
            })
            // Counts stored photos before adding: with four stored this passes and allows a fifth,
            // while five throws.
            require(existing.size < 5) { "Maksimal 5 foto per catatan." }
            val jobUuid = previous?.uuid ?: Uuid.random().toString()
            val saved = withContext(NonCancellable) {
                // The save object is built and invoked immediately inside a non-cancellable
                // context.
                PhotoDraftSave(previous, this@ReportQueue, ownerId, jobUuid, photo, existing, planting)()
            }
            coroutineContext.ensureActive()
            return saved
        }
    }
    // Looks up the job a new entry for this planting should join, off the main thread.
    internal suspend fun jobToJoinOffMain(
        planting: Planting,
        ownerId: Long,
    ): QueueJob? = withContext(Dispatchers.Default) {
        jobToJoin(planting, ownerId)
    }

    /**
     * Removes one local draft photo by its sort number and renumbers the remaining photos.
     * The photo file is deleted first; the job row is then updated under a lease in a
     * non-cancellable context, and the lease is always released afterwards.
     */
    suspend fun removePhotoFromDraft(ownerId: Long, uuid: String, sort: Int): QueueJob {
        val current = get(ownerId, uuid) ?: throw IllegalStateException("Job tidak ditemukan.")
        if (current.stage != QueueStage.Draft) {
            throw IllegalArgumentException("Hanya draft yang dapat diubah fotonya.")
        }
        val target = current.photos.firstOrNull { it.sort == sort }
        // The file is deleted before the lease is claimed; an unknown sort deletes no file, but
        // the rewrite below still runs.
        target?.let { files.delete(ownerId, it.path) }
        // For example, removing sort 2 from sorts 1, 2 and 3 renumbers the former 3 as sort 2.
        val remaining = current.photos.filter { it.sort != sort }.mapIndexed { index, photo ->
            photo.copy(sort = index + 1)
        }
        // The first remaining photo becomes photoPath; with none left, photoPath and photoTakenAt
        // are cleared.
        val primary = remaining.firstOrNull()
        var lease: JobLease? = null
        val updated = withContext(NonCancellable) {
            val claimed = claim(ownerId, uuid)
                ?: throw IllegalStateException("Laporan sedang diproses. Coba lagi.")
            lease = claimed
            try {
                mutate(claimed) { job ->
                    if (job.stage != QueueStage.Draft) return@mutate null
                    val nextGeneration = job.generation + 1
                    // The lease is updated inside change so the finally block releases with the
                    // bumped generation; if nothing is written, it is released as claimed.
                    lease = claimed.copy(generation = nextGeneration)
                    job.copy(
                        photoPath = primary?.path,
                        photoTakenAt = primary?.takenAt,
                        photos = remaining,
                        generation = nextGeneration,
                        updatedAt = clock(),
                    )
                }
            } finally {
                lease?.let { release(it) }
            }
        }
        currentCoroutineContext().ensureActive()
        // A null result, when the job left Draft or the lease no longer matched, is turned into an
        // exception.
        return updated ?: throw IllegalStateException("Gagal menghapus foto dari draft.")
    }

    suspend fun removeVideoFromDraft(ownerId: Long, uuid: String): QueueJob {
        // The video and thumbnail files are deleted before the lease is claimed.
        val target = get(ownerId, uuid) ?: error("Job tidak ditemukan.")
        require(target.stage == QueueStage.Draft) { "Hanya draft yang dapat diubah videonya." }
        target.video?.let { video ->
            files.delete(ownerId, video.path)
            video.thumbnails.forEach { thumb -> files.delete(ownerId, thumb.path) }
        }
        // Claiming, updating and releasing must finish even if the caller is cancelled,
        // so the lease is never left behind.
        return withContext(NonCancellable) {
            val lease = claim(ownerId, uuid) ?: error("Laporan sedang diproses. Coba lagi.")
            var activeLease: JobLease? = lease
            try {
                mutate(lease) { current ->
                    if (current.stage != QueueStage.Draft) null
                    else {
                        val generation = current.generation + 1L
                        // As in removePhotoFromDraft, the lease to release follows the bumped
                        // generation.
                        activeLease = lease.copy(generation = generation)
                        current.copy(generation = generation, updatedAt = clock(), video = null)
                    }
                }
            } finally {
                activeLease?.let { release(it) }
            }
        }.also { currentCoroutineContext().ensureActive() } ?: error("Gagal menghapus video dari draft.")
    }

    /** Moves a draft into the upload queue after checking that it has enough content to be sent. */
    suspend fun submitDraft(ownerId: Long, uuid: String, notes: String?): QueueJob? {
        // Returns null when the job is missing, is not a draft, or its lease is held by another
        // caller.
        val current = get(ownerId, uuid) ?: return null
        if (current.stage != QueueStage.Draft) return null
        
        val isPhotoProvided = current.photos.isNotEmpty() || current.photoPath != null
        // A draft with no photo qualifies only when recordedAt is set and it has a video or
        // non-blank notes; a notes argument takes precedence over the stored notes.
        val isVideoOnly = !isPhotoProvided && current.recordedAt != null && (current.video != null || !(notes ?: current.notes).isNullOrBlank())
        
        require(isPhotoProvided || isVideoOnly) {
            "Minimal sertakan 1 foto tanaman untuk mengirimkan laporan."
        }
        
        var acquiredLease: JobLease? = null
        return withContext(NonCancellable) {
            // Returning null here skips the finally block's release, since nothing was claimed.
            val lease = claim(ownerId, uuid) ?: return@withContext null
            acquiredLease = lease
            try {
                mutate(lease) { job ->
                    if (job.stage != QueueStage.Draft) return@mutate null
                    
                    // Re-verify completeness against the current state of the job
                    val isPhotoProvidedInner = job.photos.isNotEmpty() || job.photoPath != null
                    val isVideoOnlyInner = !isPhotoProvidedInner && job.recordedAt != null && (job.video != null || !(notes ?: job.notes).isNullOrBlank())
                    
                    require(isPhotoProvidedInner || isVideoOnlyInner) {
                        "Minimal sertakan 1 foto tanaman untuk mengirimkan laporan."
                    }

                    // With no photo, a video sends the job to VideoQueued. Everything else,
                    // including notes only, goes to PhotoQueued.
                    val nextStage = when {
                        job.photos.isEmpty() && job.photoPath == null -> {
                            if (job.video != null) QueueStage.VideoQueued else QueueStage.PhotoQueued
                        }
                        else -> QueueStage.PhotoQueued
                    }
                    
                    val nextGen = job.generation + 1L
                    acquiredLease = lease.copy(generation = nextGen)

                    job.copy(
                        stage = nextStage,
                        generation = nextGen,
                        notes = if (notes != null) notes.trim().takeIf { it.isNotBlank() } else job.notes,
                        updatedAt = clock(),
                    )
                }
            } finally {
                acquiredLease?.let { l -> release(l) }
            }
        }.also {
            coroutineContext.ensureActive()
        }
    }

    /** Saves the trimmed notes of a draft; blank notes are cleared. */
    suspend fun saveDraftNotes(ownerId: Long, uuid: String, notes: String) {
        // The 1,000-character limit applies before trimming.
        require(notes.length <= 1_000)
        // Throws IllegalStateException when another holder has the lease.
        val lease = checkNotNull(claim(ownerId, uuid)) { "Draft sedang disimpan. Coba lagi." }
        try {
            // The result is not used, so a job that has left Draft is left unchanged without an
            // error.
            mutate(lease) { job ->
                if (job.stage != QueueStage.Draft) return@mutate null
                job.copy(notes = notes.trim().takeIf(String::isNotBlank))
            }
        } finally {
            // Release runs non-cancellable so it completes even when the caller was cancelled.
            withContext(NonCancellable) {
                release(lease)
            }
        }
    }

    /** Removes one photo of a draft; [index] is the photo's sort number. */
    suspend fun removeDraftMedia(ownerId: Long, uuid: String, index: Int): QueueJob = removePhotoFromDraft(ownerId, uuid, index)

    /** Deletes a draft: its video and photos go through the media removals, then the job row. */
    suspend fun discardDraft(ownerId: Long, uuid: String) {
        // A missing job returns quietly; a job that is not a draft throws.
        val draft = get(ownerId, uuid) ?: return
        require(draft.stage == QueueStage.Draft) { "Hanya draft yang dapat dihapus." }
        // Each removal claims and releases its own lease and bumps the generation.
        if (draft.video != null) removeVideoFromDraft(ownerId, uuid)
        // Each removal renumbers the rest from 1, so sort 1 is removed once per photo.
        draft.photos.forEach { _ -> removePhotoFromDraft(ownerId, uuid, 1) }
        // The row is deleted last, after every media removal has released its lease.
        withContext(NonCancellable + Dispatchers.Default) { database.database.raldazaQueries.deleteJob(ownerId, uuid) }
    }
}

/**
 * Serializes the whole job with the given Json configuration; saveJob stores the result as the
 * row's payload.
 */
private fun QueueJob.payloadJson(json: Json): String =
    json.encodeToString(QueueJob.serializer(), this)
