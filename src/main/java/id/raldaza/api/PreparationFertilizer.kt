/*
 * Serializable fertilizer entry with a required name; quantity, unit and notes default to null.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PreparationFertilizer(
    val name: String,
    val quantity: String? = null,
    val unit: String? = null,
    val notes: String? = null,
)
