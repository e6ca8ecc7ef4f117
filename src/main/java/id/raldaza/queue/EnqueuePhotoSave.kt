package id.raldaza.queue

import id.raldaza.api.Planting

internal const val LEASE_DURATION_MS = 300_000L

// Inserts a new job when no lease is held; otherwise rewrites the leased job and advances the lease generation.
internal class EnqueuePhotoSave(
    private val queue: ReportQueue,
    var lease: JobLease?,
    private val ownerId: Long,
    private val uuid: String,
    private val planting: Planting,
    private val job: QueueJob,
) {
    suspend operator fun invoke(): Any {
        val raldazaQueries = queue.database.database.raldazaQueries
        return if (lease == null) {
            raldazaQueries.insertJob(
                ownerId,
                uuid,
                planting.id,
                job.scheduledDate,
                queue.json.encodeToString(QueueJob.serializer(), job),
            )
        } else {
            queue.database.database.transaction {
                // lease is a mutable property, so it cannot be smart-cast to non-null.
                val currentLease = requireNotNull(lease)
                // Throws when the lease has expired or its generation no longer matches, aborting
                // the transaction before any write.
                check(
                    raldazaQueries.activeLease(
                        ownerId,
                        uuid,
                        currentLease.id,
                        queue.clock(),
                    ).executeAsOneOrNull() == currentLease.generation,
                )
                // Renews the lease to five minutes (300,000 ms) past the current clock.
                raldazaQueries.writeLeasedJob(
                    job.generation,
                    queue.json.encodeToString(QueueJob.serializer(), job),
                    queue.clock() + LEASE_DURATION_MS,
                    ownerId,
                    uuid,
                    currentLease.generation,
                    currentLease.id,
                    queue.clock(),
                )
                // Track the written generation so the next call's activeLease check matches this
                // write.
                lease = currentLease.copy(generation = job.generation)
            }
        }
    }
}
