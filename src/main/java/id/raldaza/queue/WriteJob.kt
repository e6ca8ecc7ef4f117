package id.raldaza.queue

import id.raldaza.api.Planting

import kotlin.jvm.internal.Ref

internal const val LEASE_DURATION_MS = 300_000L

/**
 * Returns insertJob's result when no lease is held, otherwise Unit after the leased write.
 */
internal suspend fun ReportQueue.writeJob(
    lease: Ref.ObjectRef<JobLease?>,
    ownerId: Long,
    uuid: String,
    planting: Planting,
    job: QueueJob,
): Any? {
    val raldazaQueries = database.database.raldazaQueries
    if (lease.element == null) {
        // No lease held: insert the job as a new one.
        return raldazaQueries
            .insertJob(
                ownerId,
                uuid,
                planting.id,
                job.scheduledDate,
                json.encodeToString(QueueJob.serializer(), job),
            )
    }
    // Verify the live lease, write under it and advance the cached
    // generation, all in one transaction so no other writer can interleave
    // between the check and the write.
    database.database.transaction {
        val current = requireNotNull(lease.element)
        val active = raldazaQueries
            .activeLease(ownerId, uuid, current.id, clock())
            .executeAsOneOrNull()
        // The lease must still be live and at the cached generation, else this throws and the
        // transaction rolls back unwritten.
        check(active == current.generation)
        raldazaQueries
            .writeLeasedJob(
                job.generation,
                json.encodeToString(QueueJob.serializer(), job),
                // Lease expiry: five minutes from now.
                clock() + LEASE_DURATION_MS,
                ownerId,
                uuid,
                current.generation,
                current.id,
                clock(),
            )
        // Cache the new generation only after the write, so the next save checks against it.
        lease.element = current.copy(generation = job.generation)
    }
    return Unit
}
