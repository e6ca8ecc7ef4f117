package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

/**
 * Muat ulang daftar tanam.
 * Calls refresh() for the whole list, not refreshDetailSilently for one planting.
 */
internal suspend fun refreshPlantings(plantings: PlantingsController) {
    // Runs in the caller's coroutine, so cancelling that scope cancels the refresh.
    plantings.refresh()
}
