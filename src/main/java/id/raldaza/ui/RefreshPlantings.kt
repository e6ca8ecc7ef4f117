package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

/**
 * Calls refresh() for the whole list, not refreshDetailSilently for one planting.
 */
internal suspend fun refreshPlantings(plantings: PlantingsController) {
    plantings.refresh()
}
