/*
 * Asks the session to change the password, then closes the password screen by clearing its flag.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

import id.raldaza.session.SessionController

suspend fun changePasswordAndClose(
    session: SessionController,
    currentPassword: String,
    password: String,
    passwordConfirm: String,
    passwordScreen: MutableState<Boolean>,
) {
    val changed = session.changePassword(currentPassword, password, passwordConfirm)
    // On failure the screen stays open.
    if (changed) passwordScreen.value = false
}
