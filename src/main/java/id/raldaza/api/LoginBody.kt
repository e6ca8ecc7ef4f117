package id.raldaza.api

import kotlinx.serialization.Serializable

/** Body request login. */
@Serializable
data class LoginBody(val phone: String, val password: String, val device_name: String)
