/*
 * Serializable body holding two required strings, status and expected_status, which have no
 * defaults.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class StatusBody(
    val status: String,
    val expected_status: String,
)
