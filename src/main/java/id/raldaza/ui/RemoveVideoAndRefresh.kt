/*
 * Removes the video from the current report job for the planting shown, then quietly reloads that
 * planting's detail. The job comes from currentReportJob. Failures other than cancellation are
 * stored in journalError instead of thrown.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.currentReportJob
import id.raldaza.queue.QueueJob
import id.raldaza.queue.ReportQueue
import java.util.concurrent.CancellationException

internal suspend fun removeVideoAndRefresh(
    visible: PlantingsState,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    owner: Long?,
    plantings: PlantingsController,
    journalError: MutableState<String?>,
) {
    val plantingDetail = visible.detail ?: return
    val job =
        currentReportJob(
            planting = plantingDetail,
            jobs = jobs,
        ) ?: return
    try {
        // A null owner returns from the whole function, so no refresh follows.
        queue?.removeVideoFromDraft(owner ?: return, job.uuid)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine can stop, and it is never shown as a journal
        // error.
        throw cancellation
    } catch (error: Exception) {
        // The refresh below still runs after a failure.
        journalError.value = error.message ?: "Video belum dapat dihapus."
    }
    plantings.refreshDetailSilently(plantingDetail.id)
}
