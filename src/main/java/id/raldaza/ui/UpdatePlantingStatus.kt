/*
 * Passes the planting's id, the new value and its current status to changeStatus.
 */
package id.raldaza.ui

import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController

private suspend fun updatePlantingStatus(controller: CustomerController, planting: ManagedPlanting, value: String) {
    controller.changeStatus(planting.id, value, planting.status)
}
