/*
 * Maps a report to a calendar day and an age in days since a start date, preferring the recorded
 * instant and falling back to the scheduled date.
 */
package id.raldaza.plantings

import id.raldaza.api.Report

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun journalDay(report: Report, timezone: String?): LocalDate? =
    runCatching {
        // A null or unparsable instant or zone makes runCatching fail, so scheduled_date is parsed
        // instead.
        Instant.parse(requireNotNull(report.recorded_at)).toLocalDateTime(TimeZone.of(requireNotNull(timezone))).date
    }.getOrNull() ?: runCatching { LocalDate.parse(report.scheduled_date) }.getOrNull()

/**
 * Yields null on bad input or a day before start; a day five days after start gives 5.
 */
fun journalAge(report: Report, start: String?, timezone: String?): Int? =
    runCatching {
        LocalDate.parse(requireNotNull(start)).let { startDay ->
            requireNotNull(journalDay(report, timezone)).toEpochDays() - startDay.toEpochDays()
        }
    }.getOrNull()?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()

fun comparisonDatesDiffer(left: Report?, right: Report?, timezone: String?): Boolean {
    // A missing or undatable report counts as no difference.
    val leftDay = left?.let { journalDay(it, timezone) } ?: return false
    val rightDay = right?.let { journalDay(it, timezone) } ?: return false
    return leftDay != rightDay
}
