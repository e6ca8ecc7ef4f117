/*
 * Kotlinx-serializable pair of a photo's integer sort and taken_at string.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PhotoBody(val sort: Int, val taken_at: String)
