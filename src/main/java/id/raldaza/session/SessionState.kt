package id.raldaza.session

import id.raldaza.api.LoginSession

/** The session's user-visible state. */
data class SessionState(
    val session: LoginSession? = null,
    val phone: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** Session generation counter. */
    val epoch: Long = 0,
    /** Optional message for the user. */
    val notice: String? = null,
)
