/*
 * Removes the photo at position sort from the queued report of the signed-in user for the planting
 * shown, on that planting's local date, then quietly reloads that planting's detail. It returns
 * early with no change if there is no session user, no detail or no matching job.
 */
package id.raldaza.ui

import androidx.compose.runtime.State
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionState

internal suspend fun removePhotoAndRefresh(
    visible: PlantingsState,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    sort: Int,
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
        } ?: return
    // With no queue the removal is skipped, but the detail is still refreshed.
    queue?.removePhotoFromDraft(owner, job.uuid, sort)
    plantings.refreshDetailSilently(plantingDetail.id)
}
