/*
 * Bundles the camera's zoom state, focus point, status message and a zoom-setting callback.
 */
package id.raldaza.capture

import androidx.camera.core.ZoomState
import androidx.compose.ui.geometry.Offset

data class CameraControls(
    val zoom: ZoomState?,
    val focusPoint: Offset?,
    val message: String,
    val setZoom: (Float, Boolean) -> Unit,
)
