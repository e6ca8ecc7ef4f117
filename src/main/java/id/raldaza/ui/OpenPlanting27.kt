/*
 * Hands the id to the plantings controller's open call, returning its result.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun openPlanting27(
    plantings: PlantingsController,
    id: Long,
) = plantings.open(id)
