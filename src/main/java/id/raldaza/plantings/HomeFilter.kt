/*
 * Narrows the home list of plantings, first by a case-insensitive text search over crop, field and
 * village names, then by the report status that ReportPresentation resolves against the owner's
 * queued jobs.
 */
package id.raldaza.plantings

import id.raldaza.api.Planting
import id.raldaza.queue.QueueJob

fun filterHomePlantings(
    plantings: List<Planting>,
    ownerId: Long?,
    jobs: List<QueueJob>,
    query: String,
    filter: String,
): List<Planting> {
    val needle = query.trim()
    // With a null ownerId no job matches, so status is resolved against an empty job list.
    val ownedJobs = jobs.filter { ownerId != null && it.ownerId == ownerId }
    return plantings
        .filter { planting ->
            val searchable = listOfNotNull(
                planting.crop_type.name,
                planting.field.name,
                planting.field.village_name,
            )
            // A blank query trims to an empty needle, which matches any planting that has at least
            // one non-null name.
            searchable.any { it.contains(needle, ignoreCase = true) }
        }
        .filter { planting ->
            when (filter) {
                "pending" -> ReportPresentation.resolve(planting, ownedJobs).tone in listOf(
                    ReportTone.Due,
                    ReportTone.Uploading,
                    ReportTone.Failed,
                )
                "submitted" -> ReportPresentation.resolve(planting, ownedJobs).tone == ReportTone.Submitted
                else -> true
            }
        }
}
