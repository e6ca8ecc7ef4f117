/*
 * Passes the id unchanged to the plantings controller's open, returning its result.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun openPlanting39(
    plantings: PlantingsController,
    id: Long,
) = plantings.open(id)
