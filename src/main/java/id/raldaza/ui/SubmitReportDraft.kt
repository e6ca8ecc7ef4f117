package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.currentReportJob
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueue
import java.util.concurrent.CancellationException

/**
 * Mengirim catatan laporan: draf yang ada diajukan lewat [ReportQueue.submitDraft], selain itu
 * laporan baru diantrekan di tahap [QueueStage.PhotoQueued]. Setelahnya mode menulis ditutup dan
 * detail dimuat ulang; kegagalan ditampilkan lewat [journalError].
 */
internal suspend fun submitReportDraft(
    owner: Long?,
    visible: PlantingsState,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    notes: String?,
    plantings: PlantingsController,
    journalError: MutableState<String?>,
    inComposingMode: MutableState<Boolean>,
    pendingDraftNotes: MutableState<String?>,
) {
    val sessionOwner = owner ?: return
    val planting = visible.detail ?: return
    val job = currentReportJob(planting, jobs)

    // Clear the earlier error first, so a successful send leaves none shown.
    journalError.value = null
    try {
        // A null job, or any stage other than Draft, takes the enqueue branch.
        if (job?.stage == QueueStage.Draft) {
            queue?.submitDraft(sessionOwner, job.uuid, notes)
        } else {
            // Belum ada draf: antrekan laporan baru langsung di tahap PhotoQueued.
            queue?.enqueueFlexibleReport(
                owner = sessionOwner,
                planting = planting,
                notes = notes,
                stage = QueueStage.PhotoQueued,
            )
        }
        // Reached only if the send did not throw. On failure, composing mode and the pending notes
        // are kept for another try.
        inComposingMode.value = false
        pendingDraftNotes.value = null
        plantings.refreshDetailSilently(planting.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        journalError.value = e.message ?: "Catatan belum tersimpan. Coba lagi."
    }
}
