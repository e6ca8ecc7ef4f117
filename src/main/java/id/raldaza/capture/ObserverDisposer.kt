/*
 * On disposal, detaches a lifecycle observer from its owner and closes any recording still held in
 * the shared state.
 */
package id.raldaza.capture

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Once the observer is removed, lifecycle events no longer reach it during teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)
        val activeRecording = recordingState.value
        activeRecording?.close()
    }
}
