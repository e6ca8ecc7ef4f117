/*
 * Decodes the photo file at path via decodePhotoFromPath, yielding null when that does.
 */
package id.raldaza.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.coroutineScope

suspend fun decodeDialogPhoto(path: String): ImageBitmap? = coroutineScope { decodePhotoFromPath(path) }
