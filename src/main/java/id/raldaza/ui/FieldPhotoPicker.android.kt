/*
 * Runs a camera-only flow for a field photo: the returned launcher checks the camera permission,
 * opens a full-screen CameraX dialog, then hands the shot to a preview dialog where it can be
 * rotated, retaken or confirmed. A capture is written to a temp file in the cache, read back with
 * a 10 MiB cap and passed through preparePhoto. On confirm, preparePhoto runs again with the
 * chosen quarter turns before onPicked gets the bytes. The picker keeps three state values (camera
 * open, pending preview bytes, processing) that decide which dialog is shown and what busy state
 * is reported.
 */
package id.raldaza.ui

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import id.raldaza.capture.CameraFlash
import id.raldaza.capture.CameraZoomBar
import id.raldaza.capture.PhotoPreview
import id.raldaza.capture.TrackPhotoRotation
import id.raldaza.capture.preparePhoto
import id.raldaza.capture.rememberCameraControls
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaOutlinedButton
import id.raldaza.ui.components.CameraScrim
import id.raldaza.ui.components.PhotoViewerHeader
import id.raldaza.ui.components.ShutterButton
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Returns a lambda for the caller to run, for example from a button click; the dialogs it controls
 * are composed here, so this must stay in the composition for the flow to show anything.
 */
@Composable
fun rememberFieldPhotoPicker(
    onPicked: (ByteArray) -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    // Wrapping the callbacks keeps the permission launcher and dialog lambdas, which outlive a
    // single recomposition, calling the newest callbacks the caller passed.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnBusy by rememberUpdatedState(onBusy)
    // Saved across recreation, so an open camera dialog reopens after a configuration change;
    // previewBytes and isProcessing use plain remember and are kept only for the composition.
    val isCameraOpen = rememberSaveable { mutableStateOf(false) }
    val previewBytes = remember { mutableStateOf<ByteArray?>(null) }
    val isProcessing = remember { mutableStateOf(false) }

    // Re-runs whenever any of the three keys changes and reports their OR; after a capture,
    // isCameraOpen turns false but previewBytes is set in the same step, so busy stays true across
    // the hand-off.
    LaunchedEffect(isCameraOpen.value, previewBytes.value, isProcessing.value) {
        currentOnBusy(isCameraOpen.value || previewBytes.value != null || isProcessing.value)
    }

    // A grant opens the camera directly; a denial leaves it closed and reports the settings hint
    // through onError.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) isCameraOpen.value = true
        else currentOnError("Izin kamera diperlukan untuk foto lahan. Izinkan kamera di pengaturan aplikasi, lalu coba lagi.")
    }

    // Composed only while the flag is set; every exit path clears the flag, and the error path
    // also forwards the message.
    if (isCameraOpen.value) {
        FieldCameraDialog(
            onCaptured = { bytes ->
                isCameraOpen.value = false
                previewBytes.value = bytes
            },
            onDismiss = { isCameraOpen.value = false },
            onError = { message ->
                isCameraOpen.value = false
                currentOnError(message)
            },
        )
    }

    // Shown while bytes are pending; Retake clears them and reopens the camera without a new
    // permission check.
    previewBytes.value?.let { bytes ->
        FieldPhotoPreviewDialog(
            photoBytes = bytes,
            onConfirm = { prepared ->
                previewBytes.value = null
                currentOnPicked(prepared)
            },
            onRetake = {
                previewBytes.value = null
                isCameraOpen.value = true
            },
            onDismiss = { previewBytes.value = null },
        )
    }

    // The permission is checked each time the lambda runs, so a permission revoked since the last
    // call goes through the request launcher again.
    return {
        val hasCamera = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCamera) isCameraOpen.value = true
        else permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Binds a Preview and an ImageCapture to the lifecycle owner and drives a single capture at a
 * time; isCapturing blocks dismissal, the back button, the camera controls and a second shutter
 * press until the capture finishes.
 */
@Composable
private fun FieldCameraDialog(
    onCaptured: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Null until the provider listener has bound the camera, and reset on dispose; the zoom bar is
    // hidden while it is null.
    val camera = remember { mutableStateOf<Camera?>(null) }
    val isCapturing = remember { mutableStateOf(false) }
    // Set only after binding succeeds, so the shutter stays disabled until the camera is actually
    // bound.
    val capture = remember { mutableStateOf<ImageCapture?>(null) }

    // Dismiss requests are ignored during a capture, so the pending takePicture callback still has
    // its dialog.
    Dialog(
        onDismissRequest = { if (!isCapturing.value) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Remembered so one view instance serves the AndroidView factory, the camera controls,
            // rotation tracking and the surface provider; FIT_CENTER keeps the whole frame
            // visible, with bars where the aspect ratio differs from the screen.
            val previewView = remember {
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FIT_CENTER
                }
            }
            val controls = rememberCameraControls(previewView, camera.value, !isCapturing.value)
            TrackPhotoRotation(capture.value, previewView)
            AndroidView(
                factory = { previewView },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("camera-preview")
                    .semantics {
                        contentDescription = "Pratinjau kamera. Ketuk untuk fokus, cubit untuk zoom."
                        // The accessibility click is forwarded to the view's own click handling,
                        // so a screen-reader user reaches the same action a tap would.
                        onClick("Fokus di tengah") {
                            previewView.performClick()
                        }
                    },
            )
            // Centres a touch-sized box on the focus point; with a 48 dp box at density 2 (half
            // size 48 px), a tap at (30, 200) gives an offset of (0, 152), because the coercion
            // stops the box from moving past the top or left edge.
            controls.focusPoint?.let { point ->
                val touchSize = RaldazaSpacing.touch
                val touchHalf = with(LocalDensity.current) {
                    touchSize.toPx() / 2f
                }
                Box(
                    Modifier
                        .offset {
                            IntOffset(
                                (point.x - touchHalf).coerceAtLeast(0f).roundToInt(),
                                (point.y - touchHalf).coerceAtLeast(0f).roundToInt(),
                            )
                        }
                        .size(touchSize)
                        .border(RaldazaSpacing.border, RaldazaPalette.surface, MaterialTheme.shapes.small),
                )
            }
            // Draws a rule-of-thirds grid as two vertical and two horizontal 1 dp lines at 25%
            // white; on a 1080 px wide view the vertical lines fall at x = 360 and x = 720.
            Box(
                Modifier.fillMaxSize().drawBehind {
                    val w = size.width
                    val h = size.height
                    val c = Color.White.copy(alpha = .25f)
                    val s = 1.dp.toPx()
                    drawLine(c, Offset(w / 3, 0f), Offset(w / 3, h), s)
                    drawLine(c, Offset(2 * w / 3, 0f), Offset(2 * w / 3, h), s)
                    drawLine(c, Offset(0f, h / 3), Offset(w, h / 3), s)
                    drawLine(c, Offset(0f, 2 * h / 3), Offset(w, 2 * h / 3), s)
                },
            )
            CameraScrim()
            // Keyed on the lifecycle owner, so a new owner unbinds the old use cases and binds
            // fresh ones.
            DisposableEffect(lifecycleOwner) {
                // The provider resolves asynchronously on the main executor; this flag lets a
                // listener that fires after disposal skip binding a camera for a dialog that is
                // gone.
                var disposed = false
                // Captured for onDispose, so it unbinds only the use cases this effect bound
                // rather than everything on the shared provider.
                var cameraProvider: ProcessCameraProvider? = null
                var useCases: Array<UseCase> = emptyArray()
                val providerFuture = ProcessCameraProvider.getInstance(context)
                providerFuture.addListener({
                    // The effect may already be gone by the time the provider is ready.
                    if (disposed) return@addListener
                    try {
                        val provider = providerFuture.get()
                        cameraProvider = provider
                        // A 4:3 preview matches the 1280×960 capture target (1280 / 960 = 4 / 3),
                        // so the framing the user sees lines up with the saved photo.
                        val preview = Preview.Builder()
                            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                            .build()
                            .also { it.setSurfaceProvider(previewView.surfaceProvider) }
                        // Favours shutter speed over quality, asks for a 1280×960 frame and
                        // encodes JPEG at quality 85.
                        val imageCapture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setTargetResolution(Size(1280, 960))
                            .setJpegQuality(85)
                            .build()
                        useCases = arrayOf(preview, imageCapture)
                        // Binds both use cases to the back camera in one call; the returned Camera
                        // feeds the zoom, focus and flash controls.
                        camera.value = provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            imageCapture,
                        )
                        capture.value = imageCapture
                    } catch (e: Exception) {
                        // Any failure in get() or in binding lands here; the caller's onError
                        // closes the dialog as well as showing the message.
                        onError("Kamera belakang tidak tersedia atau sedang digunakan.")
                    }
                }, ContextCompat.getMainExecutor(context))
                // If the provider never resolved, cameraProvider is still null and the unbind is
                // skipped; clearing both state values disables the shutter and hides the zoom bar.
                onDispose {
                    disposed = true
                    cameraProvider?.unbind(*useCases)
                    capture.value = null
                    camera.value = null
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = RaldazaSpacing.gutter, vertical = RaldazaSpacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled during a capture, like the dismiss request above.
                IconButton(
                    onClick = onDismiss,
                    enabled = !isCapturing.value,
                    modifier = Modifier.size(RaldazaSpacing.touch),
                ) { ComposableSingletonsFieldPhotoPickerAndroid.backIcon() }
                Text("Foto Lahan", color = Color.White, style = MaterialTheme.typography.titleMedium)
                CameraFlash(capture.value, camera.value, !isCapturing.value)
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = RaldazaSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The zoom bar appears only once a Camera is bound.
                if (camera.value != null) {
                    CameraZoomBar(
                        controls,
                        !isCapturing.value,
                        Modifier.padding(horizontal = RaldazaSpacing.gutter),
                    )
                }
                Text(
                    text = "Posisikan lahan di dalam area pandang",
                    color = Color.White.copy(alpha = .85f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Returns early when the capture is not bound or a capture is already running;
                // setting isCapturing before takePicture stops a quick double tap from starting a
                // second capture.
                ShutterButton(
                    onClick = {
                        val currentCapture = capture.value ?: return@ShutterButton
                        if (isCapturing.value) return@ShutterButton
                        isCapturing.value = true
                        val dir = File(context.cacheDir, "field-camera").apply { check(exists() || mkdirs()) }
                        val file = File.createTempFile("cover-", ".jpg", dir)
                        currentCapture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Runs on the main executor once the JPEG is on disk; reading and
                                // preparing move to IO inside processCapturedFile, and the finally
                                // block deletes the temp file and re-enables the controls whether
                                // or not processing succeeded.
                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                    scope.launch {
                                        try {
                                            val bytes = processCapturedFile(file)
                                            onCaptured(bytes)
                                        } catch (e: Exception) {
                                            // Calling invoke makes clear that this uses the
                                            // composable's onError parameter and not the
                                            // callback's own onError override of the same name.
                                            onError.invoke("Foto gagal diproses. Coba lagi.")
                                        } finally {
                                            file.delete()
                                            isCapturing.value = false
                                        }
                                    }
                                }

                                // Capture failed before a file was usable, so the temp file is
                                // removed, the controls are re-enabled and the message is
                                // reported, which closes the dialog in the caller.
                                override fun onError(exception: ImageCaptureException) {
                                    file.delete()
                                    isCapturing.value = false
                                    onError.invoke("Foto gagal diambil. Coba lagi.")
                                }
                            },
                        )
                    },
                    contentDescription = "Ambil foto lahan",
                    enabled = !isCapturing.value && capture.value != null,
                )
            }
        }
    }
}

/**
 * Shows the captured bytes with a quarter-turn rotation, 0 to 3, applied only for display until
 * confirmation; a preparation failure is shown inline so the user can retry without losing the
 * photo.
 */
@Composable
private fun FieldPhotoPreviewDialog(
    photoBytes: ByteArray,
    onConfirm: (ByteArray) -> Unit,
    onRetake: () -> Unit,
    onDismiss: () -> Unit,
) {
    val rotation = remember { mutableIntStateOf(0) }
    val isProcessing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Dialog(
        onDismissRequest = { if (!isProcessing.value) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = RaldazaPalette.canvas) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            ) {
                PhotoViewerHeader(
                    title = "Pratinjau foto lahan",
                    onClose = onDismiss,
                    enabled = !isProcessing.value,
                )
                PhotoPreview(
                    bytes = photoBytes,
                    turns = rotation.value,
                    description = "Pratinjau foto lahan",
                    enabled = !isProcessing.value,
                    onRotate = { rotation.value = (rotation.value + 1) % 4 },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
                error.value?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter),
                        color = RaldazaPalette.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Above a font scale of 1.3 each button gets its own row; at 1.5, for example, the
                // two buttons stack instead of sharing one row.
                androidx.compose.foundation.layout.FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = RaldazaSpacing.gutter)
                        .padding(bottom = RaldazaSpacing.md),
                    horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                    maxItemsInEachRow = if (LocalDensity.current.fontScale > 1.3f) 1 else 2,
                ) {
                    RaldazaOutlinedButton(
                        text = "Ambil Ulang",
                        onClick = onRetake,
                        modifier = Modifier.weight(1f),
                        enabled = !isProcessing.value,
                    )
                    // Sets processing and clears any old error before launching; preparePhoto runs
                    // on the Default dispatcher with the chosen turns, and success goes to
                    // onConfirm while a failure leaves the dialog open with the error text.
                    RaldazaButton(
                        text = if (isProcessing.value) "Menyiapkan…" else "Gunakan Foto",
                        onClick = {
                            isProcessing.value = true
                            error.value = null
                            scope.launch {
                                try {
                                    val prepared = withContext(Dispatchers.Default) {
                                        photoBytes.preparePhoto(rotation.intValue)
                                    }
                                    onConfirm(prepared)
                                } catch (e: Exception) {
                                    error.value = "Foto gagal disiapkan. Coba lagi."
                                } finally {
                                    isProcessing.value = false
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isProcessing.value,
                        shape = MaterialTheme.shapes.large,
                    )
                }
            }
        }
    }
}

/**
 * Reads the file on IO, rejects anything over 10 MiB through require, which the shown caller turns
 * into "Foto gagal diproses", and then runs preparePhoto with its defaults.
 */
internal suspend fun processCapturedFile(file: File): ByteArray = withContext(Dispatchers.IO) {
    // Reads at most one byte past the 10 MiB limit so oversized files fail the check below.
    val bytes = file.inputStream().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // A file of exactly 10_485_760 bytes reads to EOF and passes; a larger one stops at
        // 10_485_761 bytes and fails the require below.
        while (output.size() < 10_485_761) {
            // Never asks for more than the bytes remaining to the limit; with an 8 KiB buffer and
            // 10_485_760 bytes already read, this requests just 1 byte.
            val read = input.read(buffer, 0, minOf(buffer.size, 10_485_761 - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    require(bytes.size <= 10_485_760)
    bytes.preparePhoto()
}
