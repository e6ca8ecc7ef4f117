/*
 * Serializable body carrying integer part numbers under the key "part_numbers".
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PartsBody(val part_numbers: List<Int>)
