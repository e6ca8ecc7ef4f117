/*
 * Provides the pieces of a photo viewer: a header row with a title and a close button, and a photo
 * area the user can pinch-zoom and pan. ZoomablePhoto keeps the scale and the x/y offsets in
 * state. Gestures update that state, and offsets are clamped against photoPanBounds, which
 * computes how far the Fit-scaled, zoomed image spills past the measured view on each axis. The
 * view size comes from onSizeChanged, so panning stays locked until the first layout. An on-screen
 * button and an accessibility action both restore scale 1 with zero offset.
 */
package id.raldaza.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlin.math.min

/**
 * The title takes all leftover width through weight and wraps to two lines before it ellipsizes,
 * so the close button always keeps its touch-sized slot. The enabled flag only affects the button.
 */
@Composable
internal fun PhotoViewerHeader(
    title: String,
    onClose: () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = RaldazaSpacing.gutter, vertical = RaldazaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = RaldazaPalette.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium,
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier.size(RaldazaSpacing.touch),
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Tutup",
                tint = RaldazaPalette.ink,
            )
        }
    }
}

/** Pinch-zoom with a clamped pan. */
@Composable
internal fun ZoomablePhoto(
    bitmap: ImageBitmap,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Zoom and pan state is keyed on bitmap, so a new photo starts unzoomed and centered. The view
    // size is not keyed, because it belongs to the layout rather than to the photo.
    val scale = remember(bitmap) { mutableFloatStateOf(1f) }
    val offsetX = remember(bitmap) { mutableFloatStateOf(0f) }
    val offsetY = remember(bitmap) { mutableFloatStateOf(0f) }
    val viewWidth = remember { mutableIntStateOf(0) }
    val viewHeight = remember { mutableIntStateOf(0) }

    fun reset() {
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }

    // Scale is clamped to 1..4 before the bounds are computed, so the pan is limited by the
    // overflow at the new zoom level. The rotation argument is ignored.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
        val bounds = photoPanBounds(
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
            width = viewWidth.intValue,
            height = viewHeight.intValue,
            scale = scale.floatValue,
        )
        offsetX.floatValue = (offsetX.floatValue + panChange.x).coerceIn(-bounds.x, bounds.x)
        offsetY.floatValue = (offsetY.floatValue + panChange.y).coerceIn(-bounds.y, bounds.y)
    }
    // Re-clamps the existing offsets when the bitmap or the view size changes, for example when
    // the view shrinks and the old offset would expose empty background. Zoom gestures are not
    // keys because they clamp for themselves.
    LaunchedEffect(bitmap, viewWidth.intValue, viewHeight.intValue) {
        val bounds = photoPanBounds(
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
            width = viewWidth.intValue,
            height = viewHeight.intValue,
            scale = scale.floatValue,
        )
        offsetX.floatValue = offsetX.floatValue.coerceIn(-bounds.x, bounds.x)
        offsetY.floatValue = offsetY.floatValue.coerceIn(-bounds.y, bounds.y)
    }

    Box(
        modifier = modifier
            .background(RaldazaPalette.capture)
            .clipToBounds()
            .onSizeChanged { size ->
                viewWidth.intValue = size.width
                // Until the first measure both sizes are 0, so photoPanBounds returns zero bounds
                // and the offsets stay at 0.
                viewHeight.intValue = size.height
            }
            .transformable(
                state = transformState,
                lockRotationOnZoomPan = false,
                enabled = enabled,
            )
            .semantics {
                this.contentDescription = contentDescription
                // The value is truncated, so a scale of 2.57 is read as "Zoom 257 persen".
                stateDescription = "Zoom ${(scale.floatValue * 100).toInt()} persen"
                customActions = listOf(
                    CustomAccessibilityAction("Reset zoom foto") {
                        // The action returns false and changes nothing while the viewer is
                        // disabled.
                        if (enabled) reset()
                        enabled
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer scales around the layer's center by default, which is why the
                    // pan bounds are symmetric around zero.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offsetX.floatValue
                    translationY = offsetY.floatValue
                },
            contentScale = ContentScale.Fit,
        )
        // At scale 1 the Fit image never overflows, so its bounds are zero and the offsets are
        // already 0. The button is therefore shown only when there is something to reset.
        if (scale.floatValue > 1f) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(RaldazaSpacing.sm),
                shape = MaterialTheme.shapes.large,
                color = RaldazaPalette.surface,
            ) {
                TextButton(
                    onClick = ::reset,
                    modifier = Modifier.heightIn(min = RaldazaSpacing.touch),
                    enabled = enabled,
                ) {
                    Text("Reset zoom")
                }
            }
        }
    }
}

/** Maximum pan offset per axis for a Fit-scaled image zoomed by [scale] inside a view of [width] x [height]. */
internal fun photoPanBounds(
    imageWidth: Int,
    imageHeight: Int,
    width: Int,
    height: Int,
    scale: Float,
): Offset {
    // Any non-positive dimension, such as an unmeasured view or an empty bitmap, gives zero bounds
    // and locks the pan.
    if (imageWidth <= 0 || imageHeight <= 0 || width <= 0 || height <= 0) {
        return Offset.Zero
    }
    // Fit scale is the smaller ratio. Example: a 2000x1000 image in a 1000x1000 view gives
    // min(0.5, 1.0) = 0.5, so it is shown at 1000x500.
    val fitScale = min(
        width.toFloat() / imageWidth.toFloat(),
        height.toFloat() / imageHeight.toFloat(),
    )
    // The overflow is halved because the centered image spills equally to both sides. Continuing
    // the example at scale 2: x = (2000*0.5*2 - 1000)/2 = 500 and y = (1000 - 1000)/2 = 0, so only
    // horizontal panning is allowed. Clamping at 0 keeps each bound non-negative, which the
    // callers' coerceIn(-b, b) needs, since coerceIn throws when its minimum exceeds its maximum.
    return Offset(
        x = ((imageWidth.toFloat() * fitScale * scale - width.toFloat()) / 2f).coerceAtLeast(0f),
        y = ((imageHeight.toFloat() * fitScale * scale - height.toFloat()) / 2f).coerceAtLeast(0f),
    )
}
