/*
 * Pairs a loading flag with a decoded image; defaults mean still loading, no image yet.
 */
package id.raldaza.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class PhotoState(val loading: Boolean = true, val image: ImageBitmap? = null)
