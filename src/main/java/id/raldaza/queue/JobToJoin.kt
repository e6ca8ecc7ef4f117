package id.raldaza.queue

import id.raldaza.api.Planting

/**
 * Finds the job a new entry for this planting should join, or null when no job matches.
 */
internal suspend fun ReportQueue.jobToJoin(
    planting: Planting,
    ownerId: Long,
): QueueJob? =
        if (planting.journal_enabled) {
            // Journal mode can hold several Drafts for a planting: attach to
            // the most recently updated one (the first such Draft on a tie).
            database
                .database
                .raldazaQueries
                .jobsForOwner(ownerId)
                .executeAsList()
                .map { row -> json.decodeFromString(QueueJob.serializer(), row) }
                .filter { job ->
                    job.plantingId == planting.id && (job.stage == QueueStage.Draft)
                }
                .maxByOrNull { job -> job.updatedAt }
        } else {
            // One job per owner, planting and local date; executeAsOneOrNull throws if the query
            // yields several rows.
            database
                    .database
                    .raldazaQueries
                    .jobForDay(ownerId, planting.id, planting.local_date)
                    .executeAsOneOrNull()
                    ?.let { row -> json.decodeFromString(QueueJob.serializer(), row) }
        }
