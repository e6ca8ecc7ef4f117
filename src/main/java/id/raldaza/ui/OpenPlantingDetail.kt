package id.raldaza.ui

import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState

/** Muat detail tanam yang sudah dipilih. */
internal suspend fun openPlantingDetail(plantings: PlantingsController, visible: PlantingsState) {
    // Throws NullPointerException when detailId is null; call only once a detail is selected.
    plantings.open(visible.detailId!!)
}
