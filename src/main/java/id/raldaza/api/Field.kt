/*
 * Serializable record of a field: numeric id, name and optional village name.
 */
package id.raldaza.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Field(
    @SerialName("id") val id: Long,
    val name: String,
    val village_name: String? = null,
)
