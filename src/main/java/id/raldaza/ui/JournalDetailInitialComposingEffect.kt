package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Open the composer on first composition when requested. */
@Composable
private fun JournalDetailInitialComposingEffect(
    initialComposing: Boolean,
    composing: MutableState<Boolean>,
) {
    // Keyed on Unit, so it runs once; later initialComposing changes have no effect.
    LaunchedEffect(Unit) {
        if (initialComposing) composing.value = true
    }
}
