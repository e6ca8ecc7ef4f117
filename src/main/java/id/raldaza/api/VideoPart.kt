package id.raldaza.api

import kotlinx.serialization.Serializable

// ==================== VIDEO DTOs ====================
@Serializable
data class VideoPart(
    val part_number: Int,
    val etag: String
)
