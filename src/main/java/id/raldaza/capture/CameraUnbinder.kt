/*
 * A disposal callback for the camera effect: it marks the effect disposed, clears the bound camera
 * state and unbinds the recorded use cases from the provider.
 */
package id.raldaza.capture

import androidx.camera.core.Camera
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

internal class CameraUnbinder(
    private val disposed: Ref.BooleanRef,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val bound: Ref.ObjectRef<Array<UseCase>>,
    private val boundCamera: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        boundCamera.value = null
        // Does nothing when the provider reference still holds null.
        provider.element?.unbind(*bound.element)
    }
}
