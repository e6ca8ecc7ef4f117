/*
 * Serializable data with a name, adm4_code, lat/lng coordinates and an optional description.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class FieldBody(
    val name: String,
    val adm4_code: String,
    val lat: Double,
    val lng: Double,
    val description: String? = null,
)
