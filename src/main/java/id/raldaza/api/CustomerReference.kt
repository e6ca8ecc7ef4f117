/*
 * Holds serializable customer reference data: crop types, regions, team flag.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

/**
 * team_enabled falls back to false when the JSON omits it.
 */
@Serializable
data class CustomerReference(
    val crop_types: List<CropType>,
    val regions: List<RegionChoice>,
    val team_enabled: Boolean = false,
)
