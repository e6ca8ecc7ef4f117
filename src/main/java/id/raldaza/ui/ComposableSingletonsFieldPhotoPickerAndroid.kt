/*
 * Holds one reusable back-arrow icon lambda, drawn in white and auto-mirrored so it flips in
 * right-to-left layouts, with a description kept for screen readers.
 */
package id.raldaza.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("unused")
public object ComposableSingletonsFieldPhotoPickerAndroid {
  internal val backIcon: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali",
                    tint = Color.White)
  }
}
