/*
 * Copies file over target, normalizes the copy by photoTurns, and fails unless its length is from
 * 1 to photo_max_bytes.
 */
package id.raldaza.capture

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import id.raldaza.api.AppConfig
import java.io.File

@Suppress("TooGenericExceptionThrown")
internal suspend fun prepareCaptureFile(
    file: File,
    target: File,
    photoTurns: MutableIntState,
    configState: MutableState<AppConfig?>
) {
    file.copyTo(target, overwrite = true)
    normalizePhotoFile(target, photoTurns.intValue)
    // Throws when no config is loaded, even though target has already been written.
    val config = requireNotNull(configState.value)
    require(target.length() in 1..config.photo_max_bytes)
}
