/*
 * Serializable record of one field: id, name, adm4_code, lat and lng as strings, plus three
 * optional details that decoding defaults to null.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class ManagedField(
    val id: Long,
    val name: String,
    val adm4_code: String,
    val lat: String,
    val lng: String,
    val description: String? = null,
    val village_name: String? = null,
    val photo_url: String? = null
)
