/*
 * Suspends until the controller's refresh call returns, so callers need a coroutine.
 */
package id.raldaza.ui

import id.raldaza.customer.CustomerController

internal suspend fun refreshCustomer(controller: CustomerController) {
    controller.refresh()
}
