/*
 * Turns a planting and its locally queued report jobs into the report card's state: message, day
 * label, enabled capture buttons, tone, photo lock and media fields. resolve runs a fixed order of
 * early returns: finished status, unreadable date, unknown status, journal mode, read-only user,
 * submitted evidence, unknown upload status. Only then does it branch on report_state and, for due
 * reports, on the matching job's stage. Journal plantings go through journal, which picks its job
 * with currentReportJob. formatReportDate builds every day label, and each caller catches its
 * parse failure to fall back to placeholder text.
 */
package id.raldaza.plantings

import id.raldaza.api.Planting
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import kotlinx.datetime.LocalDate

/** Maps a planting and its queued report jobs to the state shown on the report card. */
object ReportPresentation {
    /**
     * jobs defaults to empty, so a planting with nothing queued still resolves from server fields
     * alone.
     */
    fun resolve(planting: Planting, jobs: List<QueueJob> = emptyList()): ReportUiState {
        // An unparsable local_date becomes null instead of throwing, so the checks below can still
        // show a finished planting or an explicit missing-date message.
        val readableDate = try {
            formatReportDate(planting.local_date)
        } catch (e: IllegalArgumentException) {
            null
        }
        // Checked before the date and status guards, so a planting with status "panen" or "gagal"
        // always shows the finished message, with a placeholder label if its date is unreadable.
        if (planting.status in setOf("panen", "gagal")) {
            return ReportUiState(
                message = "Tanaman ini sudah selesai.",
                dayLabel = readableDate ?: "Tanggal belum tersedia",
                canTakePhoto = false,
                canRecordVideo = false,
                tone = null,
                canRetry = false,
                photoLocked = false,
                photoCount = 0,
            )
        }
        // Past this point readableDate is non-null, so later states can use it directly as
        // dayLabel.
        if (readableDate == null) {
            return ReportUiState(
                message = "Tanggal laporan belum tersedia. Muat ulang tanaman.",
                dayLabel = "Tanggal belum tersedia",
                canTakePhoto = false,
                canRecordVideo = false,
                tone = null,
                canRetry = false,
                photoLocked = false,
                photoCount = 0,
            )
        }
        // Only "tanam" and "berkembang" reach the reporting logic; any other status shows a reload
        // prompt.
        if (planting.status !in setOf("tanam", "berkembang")) {
            return ReportUiState(
                message = "Status tanaman belum dikenali. Muat ulang tanaman.",
                dayLabel = readableDate,
                canTakePhoto = false,
                canRecordVideo = false,
                tone = null,
                canRetry = false,
                photoLocked = false,
                photoCount = 0,
            )
        }
        // Journal mode skips all date-scheduled report handling below.
        if (planting.journal_enabled) return journal(planting, jobs, readableDate)
        // A server report scheduled for another day is dropped, so yesterday's upload never counts
        // as today's evidence.
        val report = planting.today_report?.takeIf { it.scheduled_date == planting.local_date }
        // Uses the same match as the non-journal branch of currentReportJob: the first job for
        // this planting and the local date.
        val item = jobs.firstOrNull {
            it.plantingId == planting.id && it.scheduledDate == planting.local_date
        }
        // && binds tighter than ||, so this is true if a non-draft job holds a photo path, or the
        // job's photo is confirmed, or the server upload status shows the photo arrived.
        val serverPhoto = item?.photoPath != null && item.stage != QueueStage.Draft ||
            item?.photoConfirmed == true ||
            report?.upload_status in setOf("photo_uploaded", "video_uploading", "complete")
        // Prefers the job's photo list size; an empty or absent list falls back to 1 when a single
        // path or server photo exists, else 0. For example, photos empty and photoPath set gives
        // 1.
        val photoCount = item?.photos?.size?.takeIf { it > 0 } ?: if (item?.photoPath != null || serverPhoto) 1 else 0
        // The server photo URL is shown only when serverPhoto confirms the photo really arrived.
        val photoUrl = report?.photo_url?.takeIf { serverPhoto }
        val videoUrl = report?.video_url
        val videoDuration = report?.video_duration_sec ?: item?.video?.durationSeconds
        val thumbnail = report?.thumbnail_urls?.firstOrNull()
        val note = report?.farmer_note ?: item?.notes
        val condition = report?.condition
        val conditionNote = report?.condition_note
        // Any of these three signals means today's report is done, whether the server or the local
        // queue reports it.
        val hasOnlineEvidence = planting.report_state == "submitted_today" ||
            report?.upload_status == "complete" ||
            item?.stage == QueueStage.Complete
        // Users who cannot report get a read-only card. Tone is Submitted when evidence exists,
        // Due when report_state is "due_today", otherwise Neutral.
        if (!planting.can_report) {
            return ReportUiState(
                message = if (hasOnlineEvidence) {
                    "Sudah memberikan laporan hari ini"
                } else {
                    "Pelaporan ditugaskan kepada petani."
                },
                dayLabel = readableDate,
                canTakePhoto = false,
                canRecordVideo = false,
                tone = if (hasOnlineEvidence) {
                    ReportTone.Submitted
                } else if (planting.report_state == "due_today") {
                    ReportTone.Due
                } else {
                    ReportTone.Neutral
                },
                canRetry = false,
                photoLocked = hasOnlineEvidence || serverPhoto,
                photoCount = photoCount,
                photoUrl = photoUrl,
                videoUrl = videoUrl,
                videoDurationSec = videoDuration,
                videoThumbnailUrl = thumbnail,
                farmerNote = note,
                condition = condition,
                conditionNote = conditionNote,
            )
        }
        // For a reporter, completed evidence outranks any job stage or server upload status
        // checked below.
        if (hasOnlineEvidence) {
            return ReportUiState(
                message = "Sudah memberikan laporan hari ini",
                dayLabel = readableDate,
                canTakePhoto = false,
                canRecordVideo = false,
                tone = ReportTone.Submitted,
                canRetry = false,
                photoLocked = true,
                photoCount = photoCount,
                photoUrl = photoUrl,
                videoUrl = videoUrl,
                videoDurationSec = videoDuration,
                videoThumbnailUrl = thumbnail,
                farmerNote = note,
                condition = condition,
                conditionNote = conditionNote,
            )
        }
        // A "complete" report already returned above, so any status outside these three pending
        // values is unknown here and shows a reload prompt.
        if (report != null && report.upload_status !in setOf("photo_pending", "photo_uploaded", "video_uploading")) {
            return ReportUiState(
                message = "Status laporan belum dikenali. Muat ulang tanaman.",
                dayLabel = readableDate,
                canTakePhoto = false,
                canRecordVideo = false,
                tone = null,
                canRetry = false,
                photoLocked = false,
                photoCount = photoCount,
            )
        }
        // Only "not_due" and "due_today" are handled; any other report_state falls to the reload
        // prompt at the end.
        return when (planting.report_state) {
            "not_due" -> {
                // A missing next_due_on and an unparsable one both end in the schedule-unavailable
                // message.
                val nextDueLabel = planting.next_due_on
                    ?.let { date ->
                        try {
                            formatReportDate(date)
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    ?.let { day -> "Laporan berikutnya pada $day" }
                    ?: "Jadwal laporan belum tersedia."
                ReportUiState(
                    message = nextDueLabel,
                    dayLabel = readableDate,
                    canTakePhoto = false,
                    canRecordVideo = false,
                    tone = null,
                    canRetry = false,
                    photoLocked = false,
                    photoCount = photoCount,
                )
            }
            "due_today" -> when {
                // The server holds a partial report but no local job carries its client_uuid, so
                // the card points to the detail view. recoveryUuid lets that view resume the
                // server report.
                report != null && (item == null || item.uuid != report.client_uuid) -> ReportUiState(
                    message = "Laporan belum lengkap. Buka detail untuk melanjutkan.",
                    dayLabel = readableDate,
                    canTakePhoto = false,
                    canRecordVideo = false,
                    tone = if (item?.stage == QueueStage.Failed) ReportTone.Failed else ReportTone.Due,
                    canRetry = false,
                    photoLocked = serverPhoto,
                    photoCount = photoCount,
                    recoveryUuid = report.client_uuid,
                    photoUrl = photoUrl,
                    videoUrl = videoUrl,
                    videoDurationSec = videoDuration,
                    videoThumbnailUrl = thumbnail,
                    farmerNote = note,
                    condition = condition,
                    conditionNote = conditionNote,
                    errorReason = item?.lastError,
                )
                // A matching job drives the card by stage. base holds the shared uploading state,
                // and each stage overrides message, buttons and tone.
                item != null -> {
                    // Out-of-range progress becomes null, so messages drop the percentage instead
                    // of showing a value such as 150%.
                    val progress = item.progressPercent?.takeIf { it in 0..100 }
                    // Video capture stays open only while the job has no video attached.
                    val videoPending = item.video == null
                    val base = ReportUiState(
                        message = "Laporan menunggu dikirim.",
                        dayLabel = readableDate,
                        canTakePhoto = false,
                        canRecordVideo = false,
                        tone = ReportTone.Uploading,
                        canRetry = false,
                        photoLocked = serverPhoto,
                        photoCount = photoCount,
                        photoUrl = photoUrl,
                        videoUrl = videoUrl,
                        videoDurationSec = videoDuration,
                        videoThumbnailUrl = thumbnail,
                        farmerNote = note,
                        condition = condition,
                        conditionNote = conditionNote,
                    )
                    when (item.stage) {
                        // A draft allows up to 3 photos and never locks them, even when a photo is
                        // already confirmed.
                        QueueStage.Draft -> base.copy(
                            message = "Laporan siap dikirim. Klik 'Kirimkan Laporan' untuk menyelesaikan.",
                            canTakePhoto = photoCount < 3,
                            canRecordVideo = videoPending,
                            tone = ReportTone.Due,
                            photoLocked = false,
                        )
                        // The photo is queued but not yet sent, so no new photo is accepted; video
                        // can still be added if missing.
                        QueueStage.PhotoQueued -> base.copy(message = "Foto menunggu dikirim", canTakePhoto = false, canRecordVideo = videoPending)
                        QueueStage.PhotoUploading -> base.copy(
                            message = progress?.let { "Foto sedang dikirim ($it%)" } ?: "Foto sedang dikirim",
                            canTakePhoto = false,
                            canRecordVideo = videoPending,
                            progressPercent = progress,
                        )
                        // Wording depends on serverPhoto: with a confirmed photo the report only
                        // lacks video, otherwise the photo still awaits server confirmation.
                        QueueStage.AwaitingVideo -> base.copy(
                            message = if (serverPhoto) {
                                "Laporan belum lengkap. Buka detail untuk melanjutkan."
                            } else {
                                "Foto menunggu konfirmasi server."
                            },
                            canTakePhoto = false,
                            canRecordVideo = videoPending,
                            tone = ReportTone.Due,
                        )
                        // Keeps base's waiting message and disables both capture buttons.
                        QueueStage.VideoQueued -> base.copy(canTakePhoto = false, canRecordVideo = false)
                        QueueStage.VideoUploading -> base.copy(
                            message = when (progress) {
                                // At 100% the video is sent but the report is still being
                                // finalized, so it shows the finalizing message rather than
                                // "(100%)".
                                100 -> "Menyelesaikan laporan…"
                                null -> "Laporan sedang dikirim"
                                else -> "Laporan sedang dikirim ($progress%)"
                            },
                            canTakePhoto = false,
                            canRecordVideo = false,
                            progressPercent = progress,
                        )
                        // Finalizing passes progress through unchanged, so a valid percentage
                        // still reaches the card.
                        QueueStage.Finalizing -> base.copy(message = "Menyelesaikan laporan…", canTakePhoto = false, canRecordVideo = false, progressPercent = progress)
                        // A complete job normally returns earlier through hasOnlineEvidence; this
                        // keeps the same submitted state if the branch is reached.
                        QueueStage.Complete -> base.copy(
                            message = "Sudah memberikan laporan hari ini",
                            canTakePhoto = false,
                            canRecordVideo = false,
                            tone = ReportTone.Submitted,
                            photoLocked = true,
                        )
                        // The server already has a report id, but the job holds no photo at all,
                        // so the card asks for a new photo instead of offering a retry.
                        QueueStage.Failed -> if (item.reportId != null && !item.photoConfirmed && item.photoPath == null && item.photos.isEmpty()) {
                            base.copy(
                                message = "Foto belum tersedia. Ambil foto untuk melanjutkan laporan.",
                                canTakePhoto = true,
                                canRecordVideo = false,
                                tone = ReportTone.Due,
                            )
                        } else {
                            // retryable decides both the message and whether the retry button
                            // appears; the job's last error is shown either way.
                            base.copy(
                                message = if (item.retryable) "Laporan gagal dikirim. Coba lagi." else "Laporan tidak dapat dikirim.",
                                canTakePhoto = false,
                                canRecordVideo = false,
                                tone = ReportTone.Failed,
                                canRetry = item.retryable,
                                errorReason = item.lastError,
                            )
                        }
                    }
                }
                else -> ReportUiState(
                    message = "Belum ada laporan",
                    dayLabel = readableDate,
                    canTakePhoto = true,
                    canRecordVideo = true,
                    tone = ReportTone.Due,
                    canRetry = false,
                    photoLocked = false,
                    photoCount = 0,
                )
            }
            else -> ReportUiState(
                message = "Status laporan belum dikenali. Muat ulang tanaman.",
                dayLabel = readableDate,
                canTakePhoto = false,
                canRecordVideo = false,
                tone = null,
                canRetry = false,
                photoLocked = false,
                photoCount = photoCount,
            )
        }
    }

    /**
     * day is the already formatted label from resolve. Unlike resolve, today_report is used here
     * without checking its scheduled date.
     */
    private fun journal(planting: Planting, jobs: List<QueueJob>, day: String): ReportUiState {
        // The newest open job is used, drafts first, so failed and syncing jobs show too.
        val item = currentReportJob(planting, jobs)
        // These flags are exclusive only in part: empty means no job, and a job that is neither
        // draft nor failed counts as syncing.
        val draft = item?.stage == QueueStage.Draft
        val empty = item == null
        val failed = item?.stage == QueueStage.Failed
        val report = planting.today_report
        // Same count rule as in resolve, but without any server-photo fallback.
        val count = item?.photos?.size?.takeIf { it > 0 } ?: if (item?.photoPath != null) 1 else 0
        return ReportUiState(
            message = when {
                // The can_report check comes first, so a read-only user never sees draft or
                // failure text.
                !planting.can_report -> "Pencatatan dibantu anggota tim."
                draft -> "Draft perkembanganmu siap dilengkapi."
                failed -> "Catatan belum terkirim. File tetap tersimpan."
                empty -> "Ada perkembangan baru? Catat kapan saja."
                else -> "Catatan sedang disinkronkan."
            },
            dayLabel = day,
            canTakePhoto = planting.can_report && (empty || draft) && count < 5,
            canRecordVideo = planting.can_report && (empty || draft) && item?.video == null,
            tone = if (failed) ReportTone.Failed else if (!empty && !draft) ReportTone.Uploading else ReportTone.Neutral,
            canRetry = failed && item?.retryable == true,
            photoLocked = false,
            photoCount = count,
            photoUrl = report?.photo_url.takeIf { empty },
            videoUrl = report?.video_url.takeIf { empty },
            videoDurationSec = item?.video?.durationSeconds ?: report?.video_duration_sec,
            farmerNote = item?.notes ?: report?.farmer_note,
            condition = report?.condition,
            conditionNote = report?.condition_note,
            progressPercent = item?.progressPercent,
            errorReason = item?.lastError,
        )
    }
}

/** Journal plantings use the newest open job, preferring drafts; others use the job scheduled for the local date. */
fun currentReportJob(planting: Planting, jobs: List<QueueJob>): QueueJob? = if (planting.journal_enabled) {
    // Completed jobs are excluded. compareBy on a Boolean ranks true above false, so any draft
    // beats non-drafts, and ties go to the latest updatedAt.
    jobs.filter { it.plantingId == planting.id && it.stage != QueueStage.Complete }
        .maxWithOrNull(compareBy<QueueJob> { it.stage == QueueStage.Draft }.thenBy { it.updatedAt })
} else {
    jobs.firstOrNull { it.plantingId == planting.id && it.scheduledDate == planting.local_date }
}

/** Formats an ISO local date string as an Indonesian day label, e.g. "Senin, 1 Jan 2024". */
fun formatReportDate(value: String): String {
    // LocalDate.parse throws IllegalArgumentException on malformed input; both callers in resolve
    // catch it.
    val date = LocalDate.parse(value)
    // The list starts on Monday to match DayOfWeek ordinals, where MONDAY is 0.
    val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
    val months = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
    // Month ordinals start at 0 for January, matching the list index.
    return "${days[date.dayOfWeek.ordinal]}, ${date.day} ${months[date.month.ordinal]} ${date.year}"
}
