/*
 * Forwards the id to the plantings controller's open call and returns its result.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun openPlanting34(
    plantings: PlantingsController,
    id: Long,
) = plantings.open(id)
