package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Stop the saving spinner when a submit reports an error. */
@Composable
private fun JournalDetailSubmitErrorEffect(
    submitError: String?,
    saving: MutableState<Boolean>,
) {
    // Reruns on each new error value; repeating an identical message won't rerun.
    LaunchedEffect(submitError) {
        if (submitError != null) saving.value = false
    }
}
