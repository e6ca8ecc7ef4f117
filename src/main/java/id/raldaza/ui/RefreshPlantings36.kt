/*
 * Calls the plantings controller's refresh and returns whatever it returns.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun refreshPlantings36(plantings: PlantingsController) = plantings.refresh()
