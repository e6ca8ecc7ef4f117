/*
 * Connects CameraX touch controls to a PreviewView and draws the flash, rotation and zoom pieces
 * of the capture screen. rememberCameraControls installs a touch listener, a click listener and a
 * zoom-state observer for the current camera; it replaces them when the camera or view changes and
 * removes them on dispose. Its zoom, focus point and message live in state keyed by the camera and
 * are returned in one CameraControls value with a zoom setter, which CameraZoomBar reads.
 * TrackPhotoRotation sets the ImageCapture's target rotation from the device orientation, and
 * CameraFlash cycles the flash mode, keeping its own copy in state.
 */
package id.raldaza.capture

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ZoomState
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashAuto
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import id.raldaza.ui.theme.RaldazaSpacing
import java.util.Locale

/**
 * Tap to focus (the focus ring follows the tap), pinch to zoom, and a click focusing the centre,
 * on [previewView] for the bound [camera]; touches are ignored while not [enabled].
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
fun rememberCameraControls(previewView: PreviewView, camera: Camera?, enabled: Boolean): CameraControls {
    // Starts from the LiveData's current value and is re-created when a different camera is bound.
    val zoom = remember(camera) { mutableStateOf(camera?.cameraInfo?.zoomState?.value) }
    val focusPoint = remember(camera) { mutableStateOf<Offset?>(null) }
    val message = remember(camera) { mutableStateOf("") }
    // Lets listeners installed once by the effect read the latest enabled value without being
    // reinstalled.
    val isEnabled by rememberUpdatedState(enabled)
    DisposableEffect(camera, previewView) {
        val observer = Observer<ZoomState> { zoom.value = it }
        // observeForever is not tied to a lifecycle, which is why onDispose removes the observer.
        camera?.cameraInfo?.zoomState?.observeForever(observer)
        // Shows the ring and message first, then clears both when the metering future completes. A
        // failed or cancelled future counts as not focused and leaves the retry message.
        fun focus(x: Float, y: Float) {
            val control = camera?.cameraControl ?: return
            focusPoint.value = Offset(x, y)
            message.value = "Memfokuskan…"
            val result = control.startFocusAndMetering(
                FocusMeteringAction.Builder(previewView.meteringPointFactory.createPoint(x, y)).build(),
            )
            result.addListener({
                val focused = runCatching { result.get().isFocusSuccessful }.getOrDefault(false)
                message.value = if (focused) "" else "Fokus belum tepat. Ketuk lagi."
                focusPoint.value = null
            }, ContextCompat.getMainExecutor(previewView.context))
        }
        val scale = ScaleGestureDetector(previewView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Returns false until a zoom state is known; for example, ratio 2.0 with a scale
                // factor of 1.1 requests 2.2.
                val ratio = zoom.value?.zoomRatio ?: return false
                camera?.cameraControl?.setZoomRatio(ratio * detector.scaleFactor)
                return true
            }
        })
        previewView.setOnTouchListener { view, event ->
            if (!isEnabled || camera == null) return@setOnTouchListener false
            scale.onTouchEvent(event)
            // Only a single-finger lift outside a pinch focuses on the tap point. performClick
            // then fires the click listener below, but the focus point was just set, so the centre
            // is not refocused.
            if (event.action == MotionEvent.ACTION_UP && !scale.isInProgress && event.pointerCount == 1) {
                focus(event.x, event.y)
                view.performClick()
            }
            true
        }
        // Handles clicks that do not come from a touch, such as accessibility actions, by focusing
        // the view's centre, but only when no focus is pending.
        previewView.setOnClickListener { if (isEnabled && focusPoint.value == null) focus(previewView.width / 2f, previewView.height / 2f) }
        onDispose {
            camera?.cameraInfo?.zoomState?.removeObserver(observer)
            previewView.setOnTouchListener(null)
            previewView.setOnClickListener(null)
        }
    }
    // Reading the state values here makes the caller recompose whenever zoom, focus point or
    // message changes.
    return CameraControls(zoom.value, focusPoint.value, message.value) { value, linear ->
        camera?.cameraControl?.let { if (linear) it.setLinearZoom(value) else it.setZoomRatio(value) }
    }
}

/** Keeps the photo's target rotation with the way the device is held, so saved photos come out upright. */
@Composable
fun TrackPhotoRotation(capture: ImageCapture?, previewView: PreviewView) {
    DisposableEffect(capture, previewView) {
        val listener = object : OrientationEventListener(previewView.context) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Maps the device angle to the opposite surface rotation: a device turned to 90
                // degrees gets ROTATION_270, and angles from 315 to 44 give ROTATION_0.
                capture?.targetRotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
            }
        }
        // Orientation events are enabled only when there is a capture to update, but the listener
        // is disabled on dispose either way.
        if (capture != null) listener.enable()
        onDispose { listener.disable() }
    }
}

/** Steps the flash off → auto → on; without a flash unit it only keeps its place in the row. */
@Composable
fun CameraFlash(capture: ImageCapture?, camera: Camera?, enabled: Boolean) {
    // Without a capture or a flash unit, an empty slot of the button's size keeps the row's
    // layout.
    if (capture == null || camera?.cameraInfo?.hasFlashUnit() != true) {
        Spacer(Modifier.size(RaldazaSpacing.touch))
        return
    }
    // Keyed by the capture, so a newly bound ImageCapture has its flash mode read again.
    val mode = remember(capture) { mutableIntStateOf(capture.flashMode) }
    val (icon, label) = when (mode.intValue) {
        ImageCapture.FLASH_MODE_AUTO -> Icons.Rounded.FlashAuto to "Lampu kilat otomatis"
        ImageCapture.FLASH_MODE_ON -> Icons.Rounded.FlashOn to "Lampu kilat menyala"
        else -> Icons.Rounded.FlashOff to "Lampu kilat mati"
    }
    IconButton(
        onClick = {
            mode.intValue = when (mode.intValue) {
                ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                else -> ImageCapture.FLASH_MODE_OFF
            }
            capture.flashMode = mode.intValue
        },
        enabled = enabled,
        modifier = Modifier.size(RaldazaSpacing.touch),
    ) { Icon(icon, contentDescription = label, tint = Color.White) }
}

/** A linear zoom slider with the current ratio, and the controls' message above it when there is one. */
@Composable
fun CameraZoomBar(controls: CameraControls, enabled: Boolean, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
        if (controls.message.isNotBlank()) {
            Text(controls.message, color = Color.White, style = MaterialTheme.typography.bodySmall)
        }
        // Until a zoom state arrives only the message is shown, without a slider.
        val zoom = controls.zoom ?: return@Column
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            Slider(
                value = zoom.linearZoom,
                onValueChange = { controls.setZoom(it, true) },
                enabled = enabled && zoom.maxZoomRatio > zoom.minZoomRatio,
                modifier = Modifier.weight(1f),
            )
            // Locale.US keeps a decimal point on every device, so a ratio of 2.0 shows as "2.0x".
            Text(String.format(Locale.US, "%.1fx", zoom.zoomRatio), color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}
