/*
 * Delegates logout to the session controller, suspending the caller until it returns.
 */
package id.raldaza.ui

import id.raldaza.session.SessionController

/** Keluar dari sesi. */
internal suspend fun logoutSession(session: SessionController) {
    // Exceptions from logout reach the calling coroutine, since nothing catches them.
    session.logout()
}
