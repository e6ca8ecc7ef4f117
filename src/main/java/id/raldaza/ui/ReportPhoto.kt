/*
 * Composables that show report and draft photos as thumbnails, inline images and full-screen
 * dialogs. Remote photos go through loadPhoto, which fetches bytes from StorageClient, decodes
 * them off the main thread and exposes a PhotoState; each view then picks a skeleton, the image,
 * or a fallback from that state. Local draft photos are decoded straight from a file path with
 * produceState. The dialogs share one layout: a full-screen Surface, a PhotoViewerHeader, and a
 * weighted Box holding a ZoomablePhoto.
 */
package id.raldaza.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.raldaza.api.StorageClient
import id.raldaza.ui.components.DataState
import id.raldaza.ui.components.ImageSkeleton
import id.raldaza.ui.components.PhotoViewerHeader
import id.raldaza.ui.components.ZoomablePhoto
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a fresh fetch whenever url, storage or retry changes, because produceState restarts its
 * coroutine on any key change, so bumping retry is enough to load again.
 */
@Composable
private fun loadPhoto(
    url: String,
    storage: StorageClient,
    retry: Int = 0,
): State<PhotoState> = produceState(PhotoState(), url, storage, retry) {
    // Resets to the default PhotoState at the start of each run, so a restart for a new url or a
    // retry does not keep showing the previous run's image or failure.
    value = PhotoState()
    value = try {
        val bytes = storage.getPhoto(url)
        // Decoding is CPU work, so it runs on Dispatchers.Default instead of the composition's
        // main thread.
        val bitmap = withContext(Dispatchers.Default) { decodeBitmap(bytes) }
        PhotoState(loading = false, image = bitmap)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Any fetch or decode error ends as a finished state with no image, which the callers show
        // as their fallback.
        PhotoState(loading = false)
    }
}

/**
 * Uses loadPhoto without a retry key, so a failed thumbnail stays on the grass icon until url or
 * storage changes.
 */
@Composable
fun ReportThumbnail(
    url: String,
    storage: StorageClient,
    description: String = "Foto laporan tanaman",
) {
    val state by loadPhoto(url, storage)
    val image = state.image
    // Checks image before loading, so a present image is drawn even if loading were still set.
    when {
        image != null -> Image(
            bitmap = image,
            contentDescription = description,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        state.loading -> ImageSkeleton(Modifier.fillMaxSize())
        else -> Icon(
            imageVector = Icons.Outlined.Grass,
            contentDescription = "Foto laporan belum tersedia",
            modifier = Modifier.size(RaldazaSpacing.xxl),
            tint = RaldazaPalette.primary,
        )
    }
}

/**
 * Adds a retry button to the failed state; each press increments retry, which re-keys loadPhoto
 * and starts a new fetch.
 */
@Composable
fun ReportPhotoDialog(
    url: String,
    storage: StorageClient,
    onDismiss: () -> Unit,
) {
    // Keyed on url so that opening a different photo starts again from retry 0.
    var retry by remember(url) { mutableIntStateOf(0) }
    val state by loadPhoto(url, storage, retry)
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = RaldazaPalette.canvas) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            ) {
                PhotoViewerHeader(
                    title = "Foto perkembangan",
                    onClose = onDismiss,
                )
                // weight(1f) gives the photo area all the height left below the header.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    val image = state.image
                    when {
                        state.loading ->
                            ImageSkeleton(Modifier.fillMaxWidth().height(RaldazaSpacing.detailCover))
                        image != null ->
                            ZoomablePhoto(
                                bitmap = image,
                                contentDescription = "Foto perkembangan utuh",
                                modifier = Modifier.fillMaxSize(),
                            )
                        else -> DataState(
                            title = "Foto belum dapat ditampilkan",
                            message = "Periksa koneksi lalu coba lagi.",
                            isOffline = true,
                            onRetry = { retry += 1 },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a photo at full width in a 4:3 box, with the same box used for the skeleton so the layout
 * does not change size when the image arrives.
 */
@Composable
fun ReportPhoto(
    url: String,
    dayLabel: String,
    storage: StorageClient,
) {
    val state by loadPhoto(url, storage)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
    ) {
        val image = state.image
        when {
            state.loading -> {
                ImageSkeleton(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f),
                )
            }
            image != null -> {
                Image(
                    bitmap = image,
                    contentDescription = "Foto tanaman pada $dayLabel",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f),
                    contentScale = ContentScale.Fit,
                )
            }
            else -> DataState(
                title = "Foto belum dapat ditampilkan",
                message = "Gagal memuat gambar foto laporan.",
                isOffline = true,
            )
        }
    }
}

/**
 * Draws the placeholder both while decoding and when decoding gives null, because the single
 * nullable value cannot tell those two cases apart.
 */
@Composable
fun LocalPhotoThumbnail(
    path: String,
    description: String = "Foto draf",
) {
    // Re-decodes whenever path changes, starting again from null.
    val image by produceState<ImageBitmap?>(initialValue = null, path) {
        value = withContext(Dispatchers.Default) { decodeLocalBitmap(path) }
    }
    val bitmap = image
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = description,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier.fillMaxSize().background(RaldazaPalette.primarySubtle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Grass,
                contentDescription = null,
                modifier = Modifier.size(RaldazaSpacing.lg),
                tint = RaldazaPalette.primary,
            )
        }
    }
}

/**
 * Unlike the thumbnail, this tracks loading in its own state so it can show a skeleton while
 * decoding and an error message once decoding has finished without an image.
 */
@Composable
fun LocalPhotoDialog(
    path: String,
    onDismiss: () -> Unit,
) {
    // Keyed on path so a new path starts out as loading again.
    var loading by remember(path) { mutableStateOf(true) }
    val image by produceState<ImageBitmap?>(initialValue = null, path) {
        try {
            value = withContext(Dispatchers.Default) { decodeLocalBitmap(path) }
        } finally {
            // Set in finally so the skeleton ends whether the decode returns a bitmap, returns
            // null or throws.
            loading = false
        }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = RaldazaPalette.canvas) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                PhotoViewerHeader("Foto draf", onDismiss)
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    val bitmap = image
                    when {
                        bitmap != null ->
                            ZoomablePhoto(bitmap, "Foto draf utuh", Modifier.fillMaxSize())
                        loading ->
                            ImageSkeleton(Modifier.fillMaxWidth().height(RaldazaSpacing.detailCover))
                        else -> DataState(
                            title = "Foto belum dapat ditampilkan",
                            message = "Tutup pratinjau lalu ambil ulang foto.",
                            isOffline = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows an already decoded bitmap full screen with nothing to load; title serves as both the
 * header text and the image's content description.
 */
@Composable
fun FullscreenBitmapDialog(
    bitmap: ImageBitmap,
    title: String = "Pratinjau Foto",
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = RaldazaPalette.canvas) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                PhotoViewerHeader(title, onDismiss)
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    ZoomablePhoto(bitmap, title, Modifier.fillMaxSize())
                }
            }
        }
    }
}
