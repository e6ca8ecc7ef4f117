/*
 * Serializable pair of a part_number with its url; JSON keys match property names.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable data class PartUrl(val part_number: Int, val url: String)
