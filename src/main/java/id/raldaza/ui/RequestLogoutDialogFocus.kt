package id.raldaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

/** Minta fokus untuk dialog keluar setelah komposisi. */
@Composable
internal fun RequestLogoutDialogFocus(focus: FocusRequester) {
    // Keyed on the requester, so focus is requested again only when a different requester is
    // passed.
    LaunchedEffect(focus) { focus.requestFocus() }
}
