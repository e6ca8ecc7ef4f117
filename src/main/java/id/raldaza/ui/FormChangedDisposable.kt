/*
 * Effect result that passes false to onFormChanged when the effect is disposed.
 */
package id.raldaza.ui

import androidx.compose.runtime.DisposableEffectResult

private class FormChangedDisposable(private val onFormChanged: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onFormChanged(false)
    }
}
