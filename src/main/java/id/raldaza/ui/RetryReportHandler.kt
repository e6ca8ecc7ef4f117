/*
 * Retries a planting's current report job on the queue, then silently refreshes its detail, inside
 * a coroutine launched on the given scope.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.currentReportJob
import id.raldaza.queue.QueueJob
import id.raldaza.queue.ReportQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds scope, state, jobs and queue so a caller only supplies the planting id.
 */
private class RetryReportHandler(
    private val scope: CoroutineScope,
    private val visible: PlantingsState,
    private val plantings: PlantingsController,
    private val jobs: List<QueueJob>,
    private val queue: ReportQueue,
) : (Long) -> Unit {
    override fun invoke(plantingId: Long) {
        retryReport(scope, visible, plantings, jobs, queue, plantingId)
    }
}

/**
 * Retries the current report job of planting [id], if there is one, and refreshes its detail
 * either way.
 */
internal fun retryReport(
    scope: CoroutineScope,
    visible: PlantingsState,
    plantings: PlantingsController,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    id: Long,
) {
    scope.launch {
        // Prefers the open detail when its id matches, otherwise searches the visible list.
        val planting = visible.detail?.takeIf { it.id == id }
            ?: visible.plantings.firstOrNull { it.id == id }
        if (planting != null) {
            val job = currentReportJob(planting, jobs)
            if (job != null) {
                // A null queue skips the retry.
                queue?.retry(job.ownerId, job.uuid)
            }
        }
        // Runs even when no planting or job was found.
        plantings.refreshDetailSilently(id)
    }
}
