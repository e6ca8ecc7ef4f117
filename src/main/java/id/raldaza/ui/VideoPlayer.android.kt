/*
 * Plays a video from a URL inside a modal dialog by embedding a native VideoView in Compose,
 * wrapped in a themed card. Two remembered flags, loading and loadError, are set from the
 * VideoView's prepared and error callbacks. Recomposition then hides the spinner or swaps the
 * player for an error message. The dialog's own dismiss request and both close controls call the
 * same onDismiss, so the caller decides when the dialog leaves composition.
 */
package id.raldaza.ui

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

@Composable
fun InAppVideoDialog(url: String, onDismiss: () -> Unit) {
    // loadError starts false and only the error listener sets it, to true. Once true, the
    // AndroidView leaves composition and the error text replaces it for as long as this dialog
    // stays composed.
    val loadError = remember { mutableStateOf(false) }
    // loading starts true so the spinner shows until the player either prepares or fails. Both
    // listeners set it to false.
    val loading = remember { mutableStateOf(true) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = RaldazaPalette.surface,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(RaldazaSpacing.md), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                // Header row: title and close button
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Putar Video Laporan",
                        style = MaterialTheme.typography.titleMedium,
                        color = RaldazaPalette.homeInk,
                    )
                    IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = "Tutup")
                    }
                }

                // Video area with a fixed 4:3 aspect ratio
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!loadError.value) {
                        // The factory runs only when the view is first created, and there is no
                        // update block. A later change of url is therefore not applied to an
                        // existing VideoView.
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = { ctx: Context ->
                                VideoView(ctx).also { view ->
                                    val controller = MediaController(ctx)
                                    // Anchoring the MediaController to the VideoView positions its
                                    // playback controls relative to the video.
                                    controller.setAnchorView(view)
                                    view.setMediaController(controller)
                                    view.setVideoPath(url)
                                    // The prepared callback fires asynchronously after the path is
                                    // set. Only then is the duration known and playback possible.
                                    view.setOnPreparedListener { mp ->
                                        loading.value = false
                                        // Playback stops at the end instead of repeating.
                                        mp.isLooping = false
                                        // Playback starts automatically as soon as the media is
                                        // prepared, without user input.
                                        view.start()
                                    }
                                    view.setOnErrorListener { _, _, _ ->
                                        loading.value = false
                                        loadError.value = true
                                        // Returning true marks the error as handled, so VideoView
                                        // neither shows its own error alert nor calls a completion
                                        // listener.
                                        true
                                    }
                                }
                            },
                        )

                        // The spinner comes after the AndroidView in the centered Box, so it is
                        // drawn on top of the video surface until loading turns false.
                        if (loading.value) {
                            CircularProgressIndicator(color = RaldazaPalette.homePrimary)
                        }
                    } else {
                        Text(
                            text = "Gagal memutar video. Coba beberapa saat lagi.",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(RaldazaSpacing.md),
                        )
                    }
                }
                // The footer row holds a second close action aligned to the end, alongside the
                // icon in the header.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = RaldazaPalette.homePrimary)) {
                        Text("Tutup")
                    }
                }
            }
        }
    }
}
