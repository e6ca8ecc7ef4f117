package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.raldaza.queue.QueuedPhoto
import id.raldaza.queue.QueuedVideo
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

// This file holds one section of the journal screens. This section covers the
// video attachment row and its helper callbacks. Members used here but declared
// in other sections:
// private fun currentText(state: MutableState<String>): String
@Composable
private fun VideoAttachmentRow(
    video: QueuedVideo,
    videoCaption: String,
    onVideoCaptionChange: (String) -> Unit,
    onRemoveVideo: (() -> Unit)?,
    onPlayingVideoPathChange: (String?) -> Unit,
    saving: Boolean,
) {
    Row(
        modifier = Modifier.padding(RaldazaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Playback stays clickable during saving, unlike the caption and remove controls.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(RaldazaPalette.primary)
                .clickable(onClickLabel = "Putar video draf") {
                    // This row only ever reports a concrete path, never null, even though the
                    // callback accepts null.
                    onPlayingVideoPathChange(video.path)
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.PlayArrow,
                contentDescription = "Putar video",
                modifier = Modifier.size(28.dp),
                tint = RaldazaPalette.surface,
            )
        }
        // Weight 1 lets the text take all leftover width, which pushes the caption and remove
        // controls to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Video terlampir",
                style = MaterialTheme.typography.titleSmall,
                color = RaldazaPalette.ink,
            )
            // Shows whole seconds as stored, without converting to minutes, so 75 shows as "Durasi
            // 75 detik".
            Text(
                "Durasi ${video.durationSeconds} detik · Ketuk untuk putar",
                style = MaterialTheme.typography.bodySmall,
                color = RaldazaPalette.muted,
            )
        }
        // Hands the caption already held by the caller back through the callback, since this row
        // has no text field of its own. It is disabled while saving.
        TextButton(
            onClick = { onVideoCaptionChange(videoCaption) },
            enabled = !saving,
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Icon(
                Icons.Outlined.ChatBubble,
                contentDescription = "Tambah caption video",
                tint = RaldazaPalette.primaryDark,
                modifier = Modifier.size(16.dp),
            )
        }
        // A null onRemoveVideo hides the remove control entirely. Otherwise it shows, but stays
        // inert while saving.
        onRemoveVideo?.let { onRemove ->
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(RaldazaPalette.surface.copy(alpha = 0.9f))
                    .clickable(enabled = !saving, onClickLabel = "Hapus video") {
                        onRemove()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Hapus video",
                    modifier = Modifier.size(16.dp),
                    tint = RaldazaPalette.danger,
                )
            }
        }
    }
}

/**
 * Reads the state through currentText when called and passes that result on.
 */
private fun notifyWithTextA(function: (String) -> Unit, state: MutableState<String>) {
    function(currentText(state))
}

private fun notifyWithTextB(function: (String) -> Unit, state: MutableState<String>) {
    function(currentText(state))
}

/**
 * Forwards the photo's sort value as-is to the callback.
 */
private fun notifySort(function: (String) -> Unit, photo: QueuedPhoto) {
    function(photo.sort)
}
