/*
 * A serializable record that pairs a numeric id with a name.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class CropType(
    val id: Long,
    val name: String,
)
