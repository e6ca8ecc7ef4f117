/*
 * Serializable pairing of an integer sort value with a URL string.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PhotoUploadUrl(
    val sort: Int,
    val url: String,
)
