package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Close the composer when a not yet seen submission appears while saving,
 *  then remember the current submissions as seen. */
@Composable
private fun JournalDetailSubmittedEffect(
    submittedIds: Set<String>,
    onComposingChanged: (Boolean) -> Unit,
    saving: MutableState<Boolean>,
    seenSubmissions: MutableState<Set<String>>,
    notes: MutableState<String>,
    composing: MutableState<Boolean>,
) {
    LaunchedEffect(submittedIds) {
        // Only ids absent from the seen set count, so submissions present before saving never
        // close the composer.
        if (saving.value && (submittedIds - seenSubmissions.value).isNotEmpty()) {
            notes.value = ""
            composing.value = false
            saving.value = false
            onComposingChanged(false)
        }
        // Runs even when not saving, keeping the baseline current.
        seenSubmissions.value = submittedIds
    }
}
