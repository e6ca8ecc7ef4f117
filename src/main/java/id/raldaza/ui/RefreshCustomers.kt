/*
 * Suspends until the controller's refresh returns; any exception reaches the caller.
 */
package id.raldaza.ui

import id.raldaza.customer.CustomerController

private suspend fun refreshCustomers(controller: CustomerController) {
    controller.refresh()
}
