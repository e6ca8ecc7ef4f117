/*
 * Applies a caller's change to a leased queue job inside one database transaction, and only while
 * the lease is still current. It reads the job's JSON, decodes it, transforms it, stamps a new
 * generation and writes it back.
 */
package id.raldaza.queue

import app.cash.sqldelight.Transacter

private class LeaseMutation(
    private val queue: ReportQueue,
    private val lease: JobLease,
    private val change: (QueueJob) -> QueueJob?,
) {
    /**
     * Returns the updated job, or null when the lease is gone, its generation differs, the job row
     * is missing, or change declines.
     */
    suspend operator fun invoke(): QueueJob? = queue.database.database
        .transactionWithResult {
            val queries = queue.database.database.raldazaQueries
            val now = queue.clock()
            // Only touch the job while this lease is still the current one.
            val generation = queries.activeLease(
                lease.ownerId,
                lease.uuid,
                lease.id,
                now,
            ).executeAsOneOrNull()
                ?: return@transactionWithResult null
            // A mismatched generation marks this lease as stale, so nothing is written.
            if (generation != lease.generation) return@transactionWithResult null
            val job = queries.readJob(lease.ownerId, lease.uuid).executeAsOneOrNull()
                ?.let { queue.json.decodeFromString<QueueJob>(it) }
                ?: return@transactionWithResult null
            // When change returns null, the transaction writes nothing and yields null.
            val changed = change(job) ?: return@transactionWithResult null
            // The clock time becomes the new generation, replacing lease.generation on the stored
            // job.
            val updated = changed.copy(generation = now)
            // Renews the lease to now plus LEASE_DURATION_MS, passing the old generation, lease id
            // and now alongside.
            queries.writeLeasedJob(
                generation = updated.generation,
                payload = queue.json.encodeToString(updated),
                lease_until = now + LEASE_DURATION_MS,
                owner_id = lease.ownerId,
                uuid = lease.uuid,
                generation_ = lease.generation,
                lease_id = lease.id,
                lease_until_ = now,
            )
            updated
        }
}
