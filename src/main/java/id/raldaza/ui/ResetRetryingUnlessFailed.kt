/*
 * Clears the retrying flag unless the snapshot exists and is in the Failed stage. A null snapshot
 * gives a null stage, so it also clears the flag.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage

internal fun resetRetryingUnlessFailed(
    jobSnapshot: QueueJob?,
    retrying: MutableState<Boolean>,
) {
    if (jobSnapshot?.stage != QueueStage.Failed) {
        retrying.value = false
    }
}
