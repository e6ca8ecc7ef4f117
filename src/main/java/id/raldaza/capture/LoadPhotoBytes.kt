/*
 * Reads the photo at reviewingPhoto.path on the IO dispatcher into the produced value; on failure,
 * value stays unchanged and errorState gets a message.
 */
package id.raldaza.capture

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("TooGenericExceptionCaught")
internal suspend fun ProduceStateScope<ByteArray?>.loadPhotoBytes(
    reviewingPhoto: CapturedPhoto,
    errorState: MutableState<String?>
) {
    try {
        value = withContext(Dispatchers.IO) { File(reviewingPhoto.path).readBytes() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        errorState.value = "Foto belum dapat dibuka. Coba lagi atau ambil ulang."
    }
}
