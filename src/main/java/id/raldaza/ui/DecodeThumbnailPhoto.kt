/*
 * coroutineScope returns only after any child coroutines started by decodePhotoFromPath finish.
 */
package id.raldaza.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.coroutineScope

suspend fun decodeThumbnailPhoto(path: String): ImageBitmap? = coroutineScope { decodePhotoFromPath(path) }
