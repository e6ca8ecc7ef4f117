/*
 * Delegates to the plantings controller's refresh and returns its result unchanged.
 */
package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

suspend fun refreshPlantings40(plantings: PlantingsController) = plantings.refresh()
