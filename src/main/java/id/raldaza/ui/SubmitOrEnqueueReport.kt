/*
 * Submits the report for the planting shown. The report is found by the signed-in user, the
 * planting id and the planting's local date. A draft job is submitted with the notes. With no job,
 * a new report holding only the notes is queued. Afterwards the detail is quietly reloaded.
 */
package id.raldaza.ui

import androidx.compose.runtime.State
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionState

internal suspend fun submitOrEnqueueReport(
    visible: PlantingsState,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    notes: String,
    plantings: PlantingsController,
    sessionState: State<SessionState>,
) {
    val owner =
        sessionState.value
            .session
            ?.user
            ?.id ?: return
    val plantingDetail = visible.detail ?: return
    val job =
        jobs.firstOrNull {
            it.ownerId ==
                owner && it.plantingId == plantingDetail.id && it.scheduledDate == plantingDetail.local_date
        }
    // A matching job past the Draft stage is left unchanged, and only the refresh runs.
    if (job != null && job.stage == QueueStage.Draft) {
        queue?.submitDraft(owner, job.uuid, notes)
    } else if (job == null) {
        // A new report starts at PhotoQueued with no photo or video attached.
        queue?.enqueueFlexibleReport(
            owner = owner,
            planting = plantingDetail,
            photo = null,
            video = null,
            notes = notes,
            stage = QueueStage.PhotoQueued,
        )
    }
    plantings.refreshDetailSilently(
        plantingDetail.id,
    )
}
