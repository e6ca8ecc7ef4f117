/*
 * Serializable record that pairs a thumbnail URL string with an integer sort field.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class ThumbnailUrl(
    val sort: Int,
    val url: String
)
