package id.raldaza.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import id.raldaza.ui.components.ZoomablePhoto
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo viewer with a rotate button. The bytes are decoded upright after the given quarter turns. */
@Composable
fun PhotoPreview(
    bytes: ByteArray,
    turns: Int,
    description: String,
    enabled: Boolean,
    onRotate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed like the decode below, so a new photo or rotation clears an earlier failure.
    var failed by remember(bytes, turns) { mutableStateOf(false) }
    // Keyed on bytes and turns, so a new photo or rotation restarts the decode; the state itself
    // isn't reset, so the previous bitmap stays visible until the new one is ready or fails.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, bytes, turns) {
        try {
            value = withContext(Dispatchers.Default) { decodeUprightPhoto(bytes, turns).asImageBitmap() }
        } catch (e: CancellationException) {
            // Cancellation when the keys change or the preview leaves composition must propagate
            // rather than be shown as a failed photo.
            throw e
        } catch (e: Exception) {
            // Any decode error drops the earlier photo and swaps the spinner for a retake message.
            value = null
            failed = true
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(RaldazaPalette.capture),
            contentAlignment = Alignment.Center,
        ) {
            // Read once into a local so the delegated state smart-casts to non-null.
            val last = bitmap
            // A decoded bitmap takes priority over the failure flag.
            when {
                last != null -> ZoomablePhoto(
                    bitmap = last,
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    enabled = enabled,
                )
                failed -> Text(
                    text = "Foto belum dapat dibuka. Ambil ulang untuk melanjutkan.",
                    modifier = Modifier.padding(RaldazaSpacing.gutter),
                    color = RaldazaPalette.surface,
                )
                else -> CircularProgressIndicator(color = RaldazaPalette.surface)
            }
        }

        // Quarter turns normalised to 0..3, so negative values still read as a positive angle.
        val rotationDescription = remember(turns) { "Diputar ${turns.mod(4) * 90} derajat" }
        // Rotation stays off until a bitmap exists.
        TextButton(
            onClick = onRotate,
            enabled = enabled && bitmap != null,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .heightIn(min = RaldazaSpacing.touch)
                .semantics { stateDescription = rotationDescription },
        ) { Text("Putar", style = MaterialTheme.typography.labelLarge) }
    }
}
