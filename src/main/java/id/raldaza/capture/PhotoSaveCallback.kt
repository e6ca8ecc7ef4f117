/*
 * Handles the outcome of saving one photo to file. A successful save is verified on the IO
 * dispatcher and published to capturedPhotoState only while session.active(epoch, account) holds;
 * any failure discards the file and sets errorState. Capture errors, and saves that arrive after
 * disposed is set, discard the file immediately.
 */
package id.raldaza.capture

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import id.raldaza.api.AppConfig
import id.raldaza.api.LoginSession
import id.raldaza.session.SessionController
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoSaveCallback(
    private val disposed: AtomicBoolean,
    private val drafts: ConcurrentHashMap.KeySetView<File, Boolean>,
    private val file: File,
    private val scope: CoroutineScope,
    private val owner: Long,
    private val timestamp: String,
    private val configState: MutableState<AppConfig?>,
    private val session: SessionController,
    private val epoch: Long,
    private val account: LoginSession,
    private val capturedPhotoState: MutableState<CapturedPhoto?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // After disposal, the file is dropped without verification, and busyState is left
        // untouched on this path.
        if (disposed.get()) {
            drafts += file
            discardDraft(file, drafts)
            return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { verifyPhotoFile(file, configState) }
                // The capture is only kept while the same session and account are still active.
                check(session.active(epoch, account))
                capturedPhotoState.value = CapturedPhoto(owner, file.absolutePath, timestamp)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                discardDraft(file, drafts)
                errorState.value = "Foto belum valid. Pastikan ukuran file sesuai dan coba lagi."
            } finally {
                busyState.value = false
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // Unlike the catch in onImageSaved, this path adds the file to drafts before it is
        // discarded.
        drafts += file
        discardDraft(file, drafts)
        busyState.value = false
        errorState.value = "Foto gagal diambil. Coba lagi."
    }
}
