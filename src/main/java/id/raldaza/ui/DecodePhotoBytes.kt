/*
 * Decodes raw photo bytes with decodePhoto; a null result passes straight through.
 */
package id.raldaza.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.coroutineScope

suspend fun decodePhotoBytes(bytes: ByteArray): ImageBitmap? = coroutineScope { decodePhoto(bytes) }
