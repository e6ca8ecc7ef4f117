/*
 * A serializable name with an is_active flag that defaults to true, so decoding input that has no
 * is_active gives true.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class CropTypeBody(
    val name: String,
    val is_active: Boolean = true,
)
