@file:JvmName("ReportPresentationKt")

package id.raldaza.plantings

import id.raldaza.api.Planting
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import kotlinx.datetime.LocalDate

/** Journal plantings use the newest open job, preferring drafts; others use the job scheduled for the local date. */
fun currentReportJob(planting: Planting, jobs: List<QueueJob>): QueueJob? = if (planting.journal_enabled) {
    // Completed jobs are excluded. Drafts rank above any other stage, and ties go to the newest
    // updatedAt, e.g. an old draft beats a newer failed job.
    jobs.filter { it.plantingId == planting.id && it.stage != QueueStage.Complete }
        .maxWithOrNull(compareBy<QueueJob> { it.stage == QueueStage.Draft }.thenBy { it.updatedAt })
} else {
    // The first job for the local date wins, not the newest.
    jobs.firstOrNull { it.plantingId == planting.id && it.scheduledDate == planting.local_date }
}

/** Formats an ISO local date string as an Indonesian day label, e.g. "Senin, 1 Jan 2024". */
fun formatReportDate(value: String): String {
    // Throws IllegalArgumentException on non-ISO input. Callers catch it.
    val date = LocalDate.parse(value)
    val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
    val months = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
    // Both lists rely on zero-based ordinals, with Monday and January as 0.
    return "${days[date.dayOfWeek.ordinal]}, ${date.day} ${months[date.month.ordinal]} ${date.year}"
}
