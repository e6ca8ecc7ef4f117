/*
 * Forces the composer open, both locally and through the callback, whenever a non-null queue job
 * becomes active.
 */
package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import id.raldaza.queue.QueueJob

/** Open the composer while a job is active. */
@Composable
private fun JournalDetailComposingEffect(
    active: QueueJob?,
    onComposingChanged: (Boolean) -> Unit,
    composing: MutableState<Boolean>,
) {
    // Reruns on each change of active, and a null job never closes the composer.
    LaunchedEffect(active) {
        if (active != null) {
            composing.value = true
            onComposingChanged(true)
        }
    }
}
