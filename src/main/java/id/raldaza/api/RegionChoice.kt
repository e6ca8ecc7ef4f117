/*
 * Serializable region entry with a code, name and integer level; parent_code defaults to null.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class RegionChoice(
    val code: String,
    val name: String,
    val level: Int,
    val parent_code: String? = null,
)
