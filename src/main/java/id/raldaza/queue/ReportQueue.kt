package id.raldaza.queue

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.db.LocalDatabase
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class ReportQueue(
    private val database: LocalDatabase,
    private val files: PrivateMediaStore,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    fun jobs(ownerId: Long): Flow<List<QueueJob>> = flow {
        emitAll(
            database.database.raldazaQueries.jobsForOwner(ownerId)
                .asFlow()
                .mapToList(Dispatchers.Default)
                .map { rows -> rows.map(::rowToJob).sortedBy { it.queueSequence } },
        )
    }.flowOn(Dispatchers.Default)

    suspend fun claim(ownerId: Long, uuid: String): JobLease? = withContext(Dispatchers.Default) {
        val queries = database.database.raldazaQueries
        val now = clock()
        val leaseId = Uuid.random().toString()
        // A lease runs for five minutes.
        queries.claimLease(leaseId, now + 300_000L, ownerId, uuid, now)
        // The lease is held only if the active lease row now carries this leaseId. Otherwise
        // another claim won and null is returned. The row's generation is kept in the lease.
        queries.activeLease(ownerId, uuid, leaseId, now).executeAsOneOrNull()?.let {
            JobLease(ownerId, uuid, it, leaseId)
        }
    }

    suspend fun release(lease: JobLease): Boolean = withContext(Dispatchers.Default) {
        database.database.transactionWithResult {
            val queries = database.database.raldazaQueries
            val current = queries.activeLease(lease.ownerId, lease.uuid, lease.id, clock()).executeAsOneOrNull()
            // An expired or replaced lease, or one whose generation moved on, is left alone and
            // false is returned.
            if (current != lease.generation) return@transactionWithResult false
            queries.releaseLease(lease.ownerId, lease.uuid, lease.generation, lease.id)
            true
        }
    }

    // Returns null without writing when the lease is no longer active, its generation differs, the
    // job row is gone, or change returns null.
    private suspend fun mutate(lease: JobLease, change: (QueueJob) -> QueueJob?): QueueJob? =
        lock.withLock {
            // The write completes even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                withContext(Dispatchers.Default) {
                    database.database.transactionWithResult {
                        val queries = database.database.raldazaQueries
                        val generation = queries.activeLease(lease.ownerId, lease.uuid, lease.id, clock())
                            .executeAsOneOrNull()
                        if (generation != lease.generation) return@transactionWithResult null
                        val current = queries.jobForUuid(lease.ownerId, lease.uuid).executeAsOneOrNull()
                            ?.let(::rowToJob) ?: return@transactionWithResult null
                        // A throw from change, such as a failed require, aborts the transaction,
                        // so nothing is saved.
                        change(current)?.also { saveJob(queries, it) }
                    }
                }
            }
        }

    suspend fun beginMultipart(
        lease: JobLease,
        uploadId: String,
        partSize: Long,
    ): JobLease? {
        // Parts are exactly 5 MiB.
        require(uploadId.isNotBlank() && uploadId.length <= 2048 && partSize == 5_242_880L)
        val next = mutate(lease) { job ->
            if (job.stage == QueueStage.Complete) return@mutate null
            require(job.photoConfirmed && job.video != null)
            // The same upload id and part size resumes the upload, keeping recorded parts and the
            // current generation.
            if (job.uploadId == uploadId && job.partSize == partSize) {
                job.copy(stage = QueueStage.VideoUploading)
            } else {
                // A different upload starts over: the generation bumps, parts and confirmed photo
                // bytes reset, and every thumbnail is marked incomplete again.
                job.copy(
                    generation = job.generation + 1,
                    stage = QueueStage.VideoUploading,
                    confirmedPhotoBytes = 0,
                    uploadId = uploadId,
                    partSize = partSize,
                    parts = emptyList(),
                    video = job.video.copy(
                        thumbnails = job.video.thumbnails.map {
                            it.copy(complete = false)
                        },
                    ),
                )
            }
        }
        // Cancellation surfaces only after the write has committed.
        currentCoroutineContext().ensureActive()
        // After a bump the old lease's generation no longer matches the stored one, so later calls
        // must use the returned lease.
        return next?.let { lease.copy(generation = it.generation) }
    }

}
