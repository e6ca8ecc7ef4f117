/*
 * Tears down a camera binding when its Compose effect is disposed, raising a shared disposed flag
 * and clearing the capture and camera state holders.
 */
package id.raldaza.ui

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class CameraDisposeEffect(
    private val disposedRef: Ref.BooleanRef,
    private val providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
    private val boundRef: Ref.ObjectRef<Array<UseCase>>,
    private val imageCapture: MutableState<ImageCapture?>,
    private val boundCamera: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposedRef.element = true
        imageCapture.value = null
        boundCamera.value = null
        // Skipped when no provider was stored; the spread passes each use case in the recorded
        // array to unbind.
        providerRef.element?.unbind(*boundRef.element)
    }
}
