/*
 * Registration request payload; kotlinx.serialization uses the snake_case property names as JSON
 * keys.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterBody(
    val name: String,
    val phone: String,
    val password: String,
    val password_confirmation: String,
    val device_name: String
)
