/*
 * Confirms a previewed photo: on the IO dispatcher the bytes pass unchanged when turns is zero or
 * go through preparePhoto with the turn count, then onConfirm receives them.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import id.raldaza.capture.preparePhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoPreviewConfirm(
    private val onConfirm: (ByteArray) -> Unit,
    private val photoBytes: ByteArray,
    private val turns: MutableIntState,
    private val error: MutableState<String?>,
    private val processing: MutableState<Boolean>,
) {
    suspend fun confirm() {
        try {
            val prepared = withContext(Dispatchers.IO) {
                if (turns.intValue == 0) {
                    photoBytes
                } else {
                    photoBytes.preparePhoto(turns.intValue)
                }
            }
            onConfirm(prepared)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            // Any other exception, including one thrown by onConfirm since it runs inside the try,
            // becomes this message instead of propagating.
            error.value = "Foto belum dapat diputar. Coba lagi atau ambil ulang."
        } finally {
            processing.value = false
        }
    }
}
