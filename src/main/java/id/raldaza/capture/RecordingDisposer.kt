/*
 * A disposal callback that flags disposal, closes any active recording and starts draft cleanup on
 * the IO dispatcher.
 */
package id.raldaza.capture

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RecordingDisposer(
    private val disposed: AtomicBoolean,
    private val recordingState: MutableState<Recording?>,
    private val scope: CoroutineScope,
    private val drafts: ConcurrentHashMap.KeySetView<File, Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The atomic flag makes this write visible to any thread that reads it.
        disposed.set(true)
        val recording = recordingState.value
        // Closing is skipped when no recording is stored.
        recording?.close()
        // Runs in its own scope so it outlives the disposed composition.
        CoroutineScope(Dispatchers.IO).launch { cleanUpDrafts(scope, drafts) }
    }
}
