/*
 * Runs the report capture flow on one screen. It reads the session once and loads the capture
 * config from the server, falling back to a per-user cache. It asks for camera permission, plus
 * microphone permission for video, then binds the back camera's preview with either a photo or a
 * video use case. A shutter press writes to a draft file registered in a shared set, and the
 * completion callbacks fill the photo or clip state, which switches the layout from the live
 * camera to a review layout. From review, save launches a coroutine helper given the queue and
 * onDone. The drafts set, the disposed flag and the busy and error state are shared by every
 * callback, and three disposers are handed the camera binding, the lifecycle observer and the
 * recording state when the screen leaves composition.
 */
package id.raldaza.capture

import android.Manifest
import android.content.pm.PackageManager
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import id.raldaza.api.AppConfig
import id.raldaza.api.Planting
import id.raldaza.api.RaldazaApi
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import id.raldaza.ui.components.CameraScrim
import id.raldaza.ui.components.PhotoViewerHeader
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaOutlinedButton
import id.raldaza.ui.components.ShutterButton
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The report camera for [planting]: a photo (shutter → review and rotate → saved into the report
 * draft) or, with [video], a clip with sound (record → review → thumbnails → saved into the
 * draft). Captures are written under [mediaRoot] and kept only once queued. [onDone] closes the
 * screen, after a save or when the user goes back.
 */
@Composable
fun AndroidCaptureScreen(
    planting: Planting,
    video: Boolean,
    session: SessionController,
    api: RaldazaApi,
    queue: ReportQueue,
    configCache: CaptureConfigCache,
    mediaRoot: File,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The session the capture was opened in; every step after the shutter checks it is still active.
    val opened = remember { session.state.value }
    // Null when the remembered state held no session; the screen then shows only the message and
    // returns before any effect, permission request or camera binding is set up.
    val account = opened.session
    if (account == null) {
        CaptureMessage("Sesi sudah berakhir. Masuk lagi untuk melapor.", onDone)
        return
    }
    // Besides account, epoch is the only part of the opened state handed to the completion
    // helpers, while owner keys the draft directory, the job flow and the config cache.
    val epoch = opened.epoch
    val owner = account.user.id
    // A concurrent set because camera callbacks on the main executor and launched coroutines both
    // add and remove files; the same set goes to RecordingDisposer.
    val drafts = remember { ConcurrentHashMap.newKeySet<File>() }
    // Read by the video Finalize callback, where true means the finished file is discarded instead
    // of processed; it is also handed to PhotoSaveCallback and RecordingDisposer.
    val disposed = remember { AtomicBoolean(false) }
    val configState = remember { mutableStateOf<AppConfig?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val photoState = remember { mutableStateOf<CapturedPhoto?>(null) }
    // Clockwise quarter turns chosen in photo review; the rotate handler keeps it in 0..3 and
    // retaking resets it to 0.
    val photoTurns = remember { mutableIntStateOf(0) }
    val videoState = remember { mutableStateOf<CapturedVideo?>(null) }
    // True only while the video review is shown; closing it leaves the clip in videoState, so the
    // "Lihat Rekaman" button can reopen it.
    val replayState = remember { mutableStateOf(false) }
    // Gates the video save button; finalizeVideo is the only code here that is handed it.
    val readyState = remember { mutableStateOf(false) }
    // Non-null while a recording runs; it switches the shutter to stop mode, disables both back
    // paths and is cleared by the Finalize event.
    val recordingState = remember { mutableStateOf<Recording?>(null) }
    val recordedSeconds = remember { mutableIntStateOf(0) }
    val noteState = remember { mutableStateOf("") }
    // These three stay null until the camera listener has bound the camera, and while null they
    // keep the shutter and flash controls off.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val boundCamera = remember { mutableStateOf<Camera?>(null) }
    // Null until the queue has answered, so recording is not refused before the jobs are known.
    val jobs by remember(owner) { queue.jobs(owner) }.collectAsState(null)

    val permissions = if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) else arrayOf(Manifest.permission.CAMERA)
    // Checked at first composition, so a user who already granted everything never sees the system
    // dialog.
    val granted = remember {
        mutableStateOf(permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted.value = permissions.all { result[it] == true }
        if (!granted.value) {
            cameraError.value = if (video) {
                "Izin kamera dan mikrofon diperlukan untuk merekam video. Izinkan di pengaturan aplikasi, lalu coba lagi."
            } else {
                "Izin kamera diperlukan untuk foto laporan. Izinkan kamera di pengaturan aplikasi, lalu coba lagi."
            }
        }
    }
    // Keyed by Unit, so the request runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { if (!granted.value) permissionLauncher.launch(permissions) }

    // The server's config is saved for the next offline capture; without it the cached one is used.
    LaunchedEffect(owner) {
        // If the server config fails CapturePolicy.valid, takeIf yields null, nothing is cached
        // and the cached config is loaded; any non-cancellation exception falls back the same way.
        // CancellationException is rethrown so that leaving the screen cancels the load instead of
        // reading the cache.
        configState.value = try {
            api.appConfig(account.token).takeIf(CapturePolicy::valid)?.also { configCache.save(owner, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: configCache.load(owner)
        // Reached only when both server and cache fail; config stays null, which disables the
        // shutter and makes takePhoto and toggleRecording return early.
        if (configState.value == null) errorState.value = "Pengaturan kamera belum dapat dimuat. Periksa koneksi lalu coba lagi."
    }

    // Remembered so that the same surface provider given to Preview survives recomposition;
    // FIT_CENTER shows the whole frame instead of cropping it.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FIT_CENTER }
    }
    // The binding effect enters composition only once granted is true, so a later grant from the
    // launcher starts it.
    if (granted.value) {
        DisposableEffect(lifecycleOwner) {
            // Shared between the async listener and CameraUnbinder: the listener skips binding
            // when unbound is already set, and it records the provider and use cases it bound in
            // the other two refs.
            val unbound = Ref.BooleanRef()
            val provider = Ref.ObjectRef<ProcessCameraProvider?>()
            val bound = Ref.ObjectRef<Array<UseCase>>().apply { element = emptyArray() }
            // Without a CameraX implementation configured, getInstance throws at once.
            val future = try {
                ProcessCameraProvider.getInstance(context)
            } catch (e: IllegalStateException) {
                cameraError.value = "Kamera belakang tidak tersedia atau sedang digunakan."
                null
            }
            // Runs on the main executor, where CameraX requires bindToLifecycle to be called.
            future?.addListener({
                if (unbound.element) return@addListener
                try {
                    val cameras = future.get().also { provider.element = it }
                    val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                    // JPEG quality 85 matches JPEG_QUALITY, used when photos are re-encoded
                    // upright.
                    val photoCase = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setJpegQuality(85).build()
                    // 480p, the size CapturePolicy accepts.
                    val videoCase = VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build())
                    // Only one of the two cases is bound next to the preview; the other is built
                    // and dropped.
                    val useCase: UseCase = if (video) videoCase else photoCase
                    // Recorded before binding, so the unbinder sees the use cases even when
                    // bindToLifecycle throws.
                    bound.element = arrayOf(preview, useCase)
                    boundCamera.value = cameras.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, useCase)
                    // Published only once bound, so the shutter stays off until the camera is ready.
                    if (video) videoCapture.value = videoCase else imageCapture.value = photoCase
                } catch (e: Exception) {
                    // Any binding failure, such as a missing back camera or a conflicting use,
                    // replaces the whole screen with the message.
                    cameraError.value = "Kamera belakang tidak tersedia atau sedang digunakan."
                }
            }, ContextCompat.getMainExecutor(context))
            // DisposableEffect must return a disposal result; CameraUnbinder gets the same refs
            // the listener writes, so it sees whatever was bound by the time of disposal.
            CameraUnbinder(unbound, provider, bound, boundCamera)
        }
    }
    // A recording stops when the app leaves the foreground; leaving the screen closes it.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) recordingState.value?.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // ObserverDisposer is given recordingState along with the observer and owner.
        ObserverDisposer(lifecycleOwner, observer, recordingState)
    }
    // Keyed by Unit, so this disposer runs only when the screen leaves composition and not when
    // the lifecycle owner changes.
    DisposableEffect(Unit) { RecordingDisposer(disposed, recordingState, scope, drafts) }

    val busy = busyState.value
    val recording = recordingState.value != null
    // Same condition as the top-bar back button, so neither a running save nor a recording can be
    // left by going back.
    BackHandler(enabled = !busy && !recording) { onDone() }

    // Busy is set before the file is created and the capture starts, so a second tap returns early
    // while busyState, held by PhotoSaveCallback, stays true; the timestamp is the shutter time,
    // not the save time.
    fun takePhoto() {
        val capture = imageCapture.value ?: return
        if (busyState.value || configState.value == null) return
        busyState.value = true
        errorState.value = null
        // Registered in drafts before anything is written, so an abandoned capture is still known
        // as a draft.
        val file = nextDraftFile(mediaRoot, owner, drafts, "jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            PhotoSaveCallback(
                disposed, drafts, file, scope, owner, Instant.now().toString(), configState,
                session, epoch, account, photoState, errorState, busyState,
            ),
        )
    }

    // A press during a recording only asks it to stop; the outcome arrives later as a Finalize
    // event in the callback below.
    fun toggleRecording() {
        recordingState.value?.let {
            it.stop()
            return
        }
        val capture = videoCapture.value ?: return
        val config = configState.value ?: return
        if (busyState.value) return
        errorState.value = null
        recordedSeconds.intValue = 0
        val file = nextDraftFile(mediaRoot, owner, drafts, "mp4")
        val timestamp = Instant.now().toString()
        // For example, video_max_seconds 30 gives a 30000 ms limit, after which CameraX finalizes
        // the recording on its own.
        val options = FileOutputOptions.Builder(file).setDurationLimitMillis(config.video_max_seconds * 1000L).build()
        // Audio needs RECORD_AUDIO, which is part of the requested permissions only in video mode.
        recordingState.value = capture.output.prepareRecording(context, options).withAudioEnabled()
            .start(ContextCompat.getMainExecutor(context)) { event ->
                recordedSeconds.intValue = (event.recordingStats.recordedDurationNanos / 1_000_000_000L).toInt()
                if (event !is VideoRecordEvent.Finalize) return@start
                // Cleared before anything else, so the shutter returns to record mode whether the
                // clip is kept or discarded.
                recordingState.value = null
                if (disposed.get()) {
                    discardDraft(file, drafts)
                    return@start
                }
                // Set before the coroutine starts, so the shutter and back stay disabled until
                // finalizeVideo, which holds busyState, finishes.
                busyState.value = true
                scope.launch {
                    finalizeVideo(
                        event, file, drafts, owner, timestamp, config, session, epoch, account,
                        videoState, replayState, readyState, errorState, busyState,
                    )
                }
            }
    }

    val photo = photoState.value
    val clip = videoState.value
    Box(Modifier.fillMaxSize().background(RaldazaPalette.capture)) {
        when {
            // A camera or permission error takes precedence over any review or the live camera.
            cameraError.value != null -> CaptureMessage(cameraError.value.orEmpty(), onDone)
            // The photo review is shown as soon as photoState is set; both close and retake delete
            // the draft file and reset the turns and error.
            photo != null -> ReviewLayout(
                title = "Periksa foto",
                error = errorState,
                busy = busy,
                onClose = {
                    discardDraft(File(photo.path), drafts)
                    photoState.value = null
                    photoTurns.intValue = 0
                    errorState.value = null
                },
                retakeText = "Ambil Ulang",
                saveText = "Simpan Foto",
                saveEnabled = true,
                onSave = {
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        // Given photoTurns and mediaRoot besides the queue, so the stored photo
                        // can carry the chosen rotation.
                        saveReviewedPhoto(
                            photo, queue, owner, planting, drafts, onDone, session, epoch, account,
                            photoTurns, mediaRoot, configState, errorState, busyState,
                        )
                    }
                },
            ) { modifier ->
                val bytes by produceState<ByteArray?>(null, photo) { loadPhotoBytes(photo, errorState) }
                val loaded = bytes
                // A spinner is shown while loadPhotoBytes runs; produceState is keyed by photo, so
                // a new capture reloads its bytes.
                if (loaded == null) {
                    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else {
                    PhotoPreview(
                        bytes = loaded,
                        turns = photoTurns.intValue,
                        description = "Foto laporan",
                        enabled = !busy,
                        onRotate = { photoTurns.intValue = (photoTurns.intValue + 1) % 4 },
                        modifier = modifier,
                    )
                }
            }
            // The clip review appears only after "Lihat Rekaman"; otherwise a finished clip leaves
            // the live camera on screen.
            clip != null && replayState.value -> ReviewLayout(
                title = "Periksa video",
                error = errorState,
                busy = busy,
                onClose = {
                    replayState.value = false
                    errorState.value = null
                },
                retakeText = "Rekam Ulang",
                saveText = "Simpan Video",
                saveEnabled = readyState.value,
                onSave = {
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        // Given noteState, so the optional note typed below travels with the clip.
                        saveClip(
                            queue, owner, planting, onDone, configState, clip, drafts, session, epoch,
                            account, noteState, errorState, busyState,
                        )
                    }
                },
            ) { modifier ->
                Column(modifier, verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                    // The factory runs once per key, so a new clip path creates a fresh VideoView
                    // instead of keeping the old video.
                    key(clip.path) {
                        AndroidView(
                            factory = {
                                VideoView(it).apply {
                                    setVideoPath(clip.path)
                                    setOnPreparedListener { player -> player.isLooping = true }
                                    start()
                                }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth().background(RaldazaPalette.capture),
                        )
                    }
                    Text(
                        "Video ${clip.durationSeconds} detik",
                        modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter),
                        color = RaldazaPalette.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    RaldazaInputField(
                        noteState.value,
                        { noteState.value = it },
                        modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter),
                        label = "Catatan (opsional)",
                        enabled = !busy,
                        singleLine = false,
                    )
                }
            }
            else -> {
                // The live camera; camera is null until binding finishes, which hides the zoom bar
                // and flash.
                val camera = boundCamera.value
                val controls = rememberCameraControls(previewView, camera, !busy)
                // Rotation is tracked only in photo mode, because only an ImageCapture is updated.
                if (!video) TrackPhotoRotation(imageCapture.value, previewView)
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize().testTag("camera-preview"))
                CameraScrim()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = RaldazaSpacing.gutter, vertical = RaldazaSpacing.md),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDone, enabled = !busy && !recording, modifier = Modifier.size(RaldazaSpacing.touch)) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali", tint = Color.White)
                    }
                    Text(
                        if (recording) "Merekam ${recordedSeconds.intValue} detik" else if (video) "Rekam Video" else "Foto Laporan",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // In video mode a spacer of the flash button's size keeps the title centred.
                    if (video) Spacer(Modifier.size(RaldazaSpacing.touch)) else CameraFlash(imageCapture.value, camera, !busy)
                }
                val config = configState.value
                // Null until the job list arrives; null keeps the video shutter disabled without
                // showing the refusal message.
                val canRecord = jobs?.let { CapturePolicy.canRecord(planting, it, config) }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = RaldazaSpacing.xl),
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (camera != null) CameraZoomBar(controls, !busy, Modifier.padding(horizontal = RaldazaSpacing.gutter))
                    // An error message takes priority; the refusal text appears only in video
                    // mode, once config is loaded and canRecord is explicitly false.
                    val message = errorState.value
                        ?: "Video tidak dapat direkam untuk laporan ini.".takeIf { video && config != null && canRecord == false }
                    message?.let {
                        Text(it, modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter), color = Color.White, style = MaterialTheme.typography.bodySmall)
                    }
                    // Offered only for a finished clip while not recording, so the review cannot
                    // open over a running recording.
                    if (video && clip != null && !recording) {
                        RaldazaOutlinedButton("Lihat Rekaman", { replayState.value = true }, Modifier.padding(horizontal = RaldazaSpacing.gutter), enabled = !busy)
                    }
                    // In video mode the shutter needs the bound VideoCapture and canRecord ==
                    // true; in photo mode it needs only the ImageCapture. Both modes need a loaded
                    // config and no save in progress.
                    ShutterButton(
                        onClick = { if (video) toggleRecording() else takePhoto() },
                        contentDescription = if (recording) "Hentikan rekaman" else if (video) "Mulai rekam video" else "Ambil foto laporan",
                        recording = recording,
                        record = video,
                        enabled = !busy && config != null && if (video) videoCapture.value != null && canRecord == true else imageCapture.value != null,
                    )
                }
            }
        }
    }
}

/** The review of a capture: header, the content, the error and the retake and save actions. */
@Composable
private fun ReviewLayout(
    title: String,
    error: MutableState<String?>,
    busy: Boolean,
    onClose: () -> Unit,
    retakeText: String,
    saveText: String,
    saveEnabled: Boolean,
    onSave: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(RaldazaPalette.canvas).safeDrawingPadding(),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
    ) {
        PhotoViewerHeader(title = title, onClose = onClose, enabled = !busy)
        // The weight modifier lets the content take all the height between the header and the
        // buttons.
        content(Modifier.weight(1f).fillMaxWidth())
        error.value?.let {
            Text(it, modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter), color = RaldazaPalette.danger, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RaldazaSpacing.gutter).padding(bottom = RaldazaSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        ) {
            // Retake runs the same onClose as the header's close button.
            RaldazaOutlinedButton(retakeText, onClose, Modifier.weight(1f), enabled = !busy)
            // The save button shows loading while busy, but its enabled state comes only from
            // saveEnabled.
            RaldazaButton(saveText, onSave, Modifier.weight(1f), enabled = saveEnabled, loading = busy)
        }
    }
}

/** A full-screen message (no camera, no permission, no session) with the way back. */
@Composable
private fun CaptureMessage(message: String, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(RaldazaPalette.capture).safeDrawingPadding().padding(RaldazaSpacing.gutter),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = RaldazaPalette.surface, style = MaterialTheme.typography.bodyLarge)
        RaldazaButton("Kembali", onDone)
    }
}
