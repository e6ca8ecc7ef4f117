/*
 * Receives a file-based capture result: success processes the saved file in the scope and passes
 * its bytes on, failure shows an error, and the file is deleted on every path.
 */
package id.raldaza.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ImageSaveCallback(
    private val scope: CoroutineScope,
    private val file: File,
    private val onCaptured: (ByteArray) -> Unit,
    private val showError: (String) -> Unit,
    private val capturing: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // When the scope is no longer active, only the file is removed and the capturing flag is
        // left as it is.
        if (!scope.isActive) {
            file.delete()
            return
        }
        scope.launch {
            try {
                onCaptured(processCapturedFile(file))
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Exception) {
                showError("Foto belum dapat dipakai. Ambil ulang foto, maksimal 10 MB.")
            } finally {
                file.delete()
                capturing.value = false
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete()
        capturing.value = false
        showError("Gagal mengambil foto lahan. Coba lagi.")
    }
}
