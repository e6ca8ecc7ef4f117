/*
 * Serializable body carrying current, new and confirmation passwords as snake_case fields.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordBody(
    val current_password:      String,
    val password:              String,
    val password_confirmation: String,
)
