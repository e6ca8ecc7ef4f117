/*
 * Forwards the id to the controller's silent detail refresh, returning its result.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun refreshPlantingDetail(
    plantings: PlantingsController,
    id: Long,
) = plantings.refreshDetailSilently(id)
