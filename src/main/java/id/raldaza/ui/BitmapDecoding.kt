package id.raldaza.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes photo bytes (JPEG, PNG …) into an image; null when they are no image. */
fun decodeBitmap(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/** Decodes the photo file at [path]; null when it is missing or no image. */
fun decodeLocalBitmap(path: String): ImageBitmap? =
    BitmapFactory.decodeFile(path)?.asImageBitmap()

fun decodePhoto(bytes: ByteArray): ImageBitmap? = decodeBitmap(bytes)

fun decodePhotoFromPath(path: String): ImageBitmap? = decodeLocalBitmap(path)
