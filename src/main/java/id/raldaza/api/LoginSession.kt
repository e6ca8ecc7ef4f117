package id.raldaza.api

import kotlinx.serialization.Serializable

/** Respons login: token + data farmer. */
@Serializable
data class LoginSession(val token: String, val user: Farmer)
