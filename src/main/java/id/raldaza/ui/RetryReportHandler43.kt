package id.raldaza.ui

import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.queue.ReportQueue

import kotlinx.coroutines.CoroutineScope

/**
 * Exposes retry as a (Long) -> Unit callback. Scope, visible state and jobs are fixed at
 * construction, not reread per call.
 */
private class RetryReportHandler43(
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
