package id.raldaza.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

private const val JPEG_QUALITY = 85

/** Decodes a JPEG turned upright by its EXIF orientation and then by [turns] clockwise quarter turns. */
internal fun decodeUprightPhoto(bytes: ByteArray, turns: Int): Bitmap {
    val decoded = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    val degrees = (exifDegrees(bytes) + turns.mod(4) * 90) % 360
    if (degrees == 0) return decoded
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}

/** The photo re-encoded upright as a JPEG without orientation tag, turned by [turns] quarter turns. */
internal fun ByteArray.preparePhoto(turns: Int = 0): ByteArray =
    ByteArrayOutputStream().also { decodeUprightPhoto(this, turns).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        .toByteArray()

/** Rewrites the file upright (EXIF orientation and [turns] applied); an upright, unturned file stays as it is. */
internal fun normalizePhotoFile(file: File, turns: Int = 0) {
    val bytes = file.readBytes()
    if (exifDegrees(bytes) == 0 && turns.mod(4) == 0) return
    file.writeBytes(bytes.preparePhoto(turns))
}

private fun exifDegrees(bytes: ByteArray): Int = ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees
