/*
 * Deletes the customer with the given id from the section currently held in section.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

import id.raldaza.customer.CustomerController

private suspend fun deleteCustomer(
    controller: CustomerController,
    id: Long,
    section: MutableState<String>,
) { controller.delete(section.value, id) }
