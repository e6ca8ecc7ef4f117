/*
 * Turns the wizard's held photo bytes into a previewable image, or null without bytes.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun customerWizardPhotoPreview(photoBytesState: MutableState<ByteArray?>): ImageBitmap? =
    photoBytesState.value?.let { decodePhotoBytes(it) }
