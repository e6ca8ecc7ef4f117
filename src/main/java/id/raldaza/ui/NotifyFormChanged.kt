/*
 * Reports the form's current open state to the callback.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

private fun notifyFormChanged(onFormChanged: (Boolean) -> Unit, formOpen: MutableState<Boolean>) {
    onFormChanged(formOpen.value)
}
