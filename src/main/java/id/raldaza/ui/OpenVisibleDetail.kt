/*
 * Opens the detail of the planting whose id the visible state holds; detailId must be non-null.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState

internal suspend fun openVisibleDetail(
    plantings: PlantingsController,
    visible: PlantingsState,
) {
    plantings.open(visible.detailId!!)
}
