/*
 * Enforces the size limit both before and after normalizePhotoFile runs.
 */
package id.raldaza.capture

import androidx.compose.runtime.MutableState

import id.raldaza.api.AppConfig

import java.io.File

internal fun verifyPhotoFile(file: File, configState: MutableState<AppConfig?>) {
    // Throws if the config is null, or if the file is empty or larger than photo_max_bytes.
    require(file.length() in 1..requireNotNull(configState.value).photo_max_bytes)
    normalizePhotoFile(file)
    require(file.length() in 1..requireNotNull(configState.value).photo_max_bytes)
}
