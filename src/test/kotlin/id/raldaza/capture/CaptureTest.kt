/*
 * Robolectric tests for the capture flow. They save a shot photo through PhotoSaveCallback, rotate
 * it in PhotoPreview and store it in a draft job. They save a clip built from shadowed video
 * metadata through saveClip, check the size and duration limits, and open the camera screen when
 * no camera is present. The tests share a BackendFixture, a ReportQueue over the Android database
 * and a media store under noBackupFilesDir/media, and a draft-file set. config, error and busy are
 * states handed to the code under test, and done counts the completion callbacks.
 */
package id.raldaza.capture

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.activity.ComponentActivity
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.AppConfig
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import id.raldaza.queue.BackendFixture
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueue
import id.raldaza.ui.ActivityAndResources
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * NATIVE graphics makes Bitmap compress and decode produce real pixels, which the rotated-size
 * check relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * ActivityAndResources is the outer rule, so it is in place before the compose rule starts the
     * activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val root = File(context.noBackupFilesDir, "media")
    private val backend = BackendFixture()
    private val queue = ReportQueue(context.androidDatabase(), JavaPrivateMediaStore(root))
    private val account = backend.login
    private val epoch = backend.session.state.value.epoch
    /**
     * A concurrent set shared by nextDraftFile and the savers to keep track of the draft files
     * they create.
     */
    private val drafts = ConcurrentHashMap.newKeySet<File>()
    /**
     * Lowering the last value to 100 makes the 40x20 photo refused. A first value of 3 lets the 5
     * s clip fail validation.
     */
    private val config = mutableStateOf<AppConfig?>(AppConfig(30, 3, 5, 1_000_000))
    private val error = mutableStateOf<String?>(null)
    /**
     * busy starts true, so the assertion that it becomes false shows that a failed saveClip clears
     * it.
     */
    private val busy = mutableStateOf(true)
    private var done = 0

    @After fun stop() = backend.stop()

    /**
     * Lists the capture files left for this owner. The tests expect an empty list after a
     * successful save, and only the clip after a refused one.
     */
    private fun captures() = File(root, "captures/${backend.owner}").listFiles().orEmpty().toList()

    /** What the shutter leaves: a 40x20 JPEG in a fresh draft file, handed to the save callback. */
    private suspend fun shoot(photo: androidx.compose.runtime.MutableState<CapturedPhoto?>) = coroutineScope {
        // The camera is bypassed. A 40x20 bitmap is written as JPEG at quality 90, and
        // onImageSaved is called directly with no output URI.
        val file = nextDraftFile(root, backend.owner, drafts, "jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        PhotoSaveCallback(AtomicBoolean(false), drafts, file, this, backend.owner, "2026-12-16T03:00:00Z", config, backend.session, epoch, account, photo, error, busy)
            .onImageSaved(ImageCapture.OutputFileResults(null))
    }

    /** A recorded 5 s 854x480 clip with sound, and the frames its thumbnails are taken from. */
    private fun record(): CapturedVideo {
        // The clip file gets 64 bytes. Its metadata is registered against its absolute path, so
        // inspectCapturedVideo reads 5000 ms, 854x480 and an audio track.
        val file = nextDraftFile(root, backend.owner, drafts, "mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "854")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        // Frames at 1.25 s, 2.5 s and 3.75 s (in microseconds) are the quarter points of the 5 s
        // clip and give the three thumbnails asserted later.
        for (at in listOf(1_250_000L, 2_500_000L, 3_750_000L)) {
            ShadowMediaMetadataRetriever.addFrame(file.absolutePath, at, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
        }
        // config must be non-null at this point, or the !! throws.
        return inspectCapturedVideo(file, backend.owner, "2026-12-16T03:00:00Z", config.value!!)
    }

    @Test fun photoIsReviewedRotatedAndSavedIntoTheDraft() = runBlocking {
        val planting = backend.planting(journal = true)
        val photo = mutableStateOf<CapturedPhoto?>(null)
        shoot(photo)
        val shot = photo.value!!
        // Counts quarter turns, wrapping modulo 4 in the rotate callback.
        val turns = mutableIntStateOf(0)
        compose.setContent {
            val bytes by produceState<ByteArray?>(null) { loadPhotoBytes(shot, error) }
            bytes?.let { PhotoPreview(it, turns.intValue, "Foto laporan", true, { turns.intValue = (turns.intValue + 1) % 4 }) }
        }
        // The click is retried until the preview has loaded its bytes and shows "Putar", and turns
        // has reached 1.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Putar").performClick() }.isSuccess && turns.intValue == 1 }
        saveReviewedPhoto(shot, queue, backend.owner, planting, drafts, { done++ }, backend.session, epoch, account, turns, root, config, error, busy)
        val job = queue.jobs(backend.owner).first().single()
        val saved = File(root, job.photos.single().path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // One quarter turn of the 40x20 shot swaps its sides, so the saved photo is 20 wide and 40
        // high.
        assertEquals(listOf(20, 40), listOf(saved.width, saved.height))
        // The completion callback ran once, and the job stays a Draft until it is submitted.
        assertEquals(listOf(1, QueueStage.Draft), listOf(done, job.stage))
        assertEquals(emptyList<File>(), captures())
    }

    @Test fun clipWithItsThumbnailsIsSavedIntoTheDraft() = runBlocking {
        val planting = backend.planting(journal = true)
        // Given the notes " Daun segar ", saveClip stores the trimmed "Daun segar" and leaves
        // error null.
        saveClip(queue, backend.owner, planting, { done++ }, config, record(), drafts, backend.session, epoch, account, mutableStateOf(" Daun segar "), error, busy)
        val job = queue.jobs(backend.owner).first().single()
        assertEquals(listOf(5, 854, 480, 3), job.video!!.let { listOf(it.durationSeconds, it.width, it.height, it.thumbnails.size) })
        assertEquals(listOf("Daun segar", 1, null), listOf(job.notes, done, error.value))
        assertEquals(emptyList<File>(), captures())
    }

    @Test fun oversizedPhotoAndClipOverTheLimitAreRefused() = runBlocking {
        // Only the last value drops, to 100, and that alone refuses the JPEG: photo stays null,
        // the error is set, and the capture file is removed.
        config.value = AppConfig(30, 3, 5, 100)
        val photo = mutableStateOf<CapturedPhoto?>(null)
        shoot(photo)
        assertNull(photo.value)
        assertEquals("Foto belum valid. Pastikan ukuran file sesuai dan coba lagi.", error.value)
        assertEquals(emptyList<File>(), captures())

        val clip = record()
        // The config reloaded meanwhile allows 3 s, so the 5 s clip fails CapturePolicy.validate.
        config.value = AppConfig(3, 3, 5, 1_000_000)
        // The refused clip creates no job, leaves done at 0 and sets busy back to false.
        saveClip(queue, backend.owner, backend.planting(journal = true), { done++ }, config, clip, drafts, backend.session, epoch, account, mutableStateOf(""), error, busy)
        assertEquals("Video belum tersimpan. File tetap tersedia, coba simpan lagi.", error.value)
        assertEquals(listOf(0, false), listOf(done, busy.value))
        assertEquals(emptyList<Any>(), queue.jobs(backend.owner).first())
        // The thumbnails are removed; the clip stays for another try.
        assertEquals(listOf(File(clip.path)), captures())
    }

    @Test fun withoutACameraTheScreenShowsItsError() {
        // With the camera permission granted, the screen gets past the permission step to the
        // camera lookup, where it finds no camera.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // What the camera-camera2 manifest entry gives an app: CameraX starts, then finds no camera.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        val cache = CaptureConfigCache(context.androidDatabase())
        val planting = runBlocking { backend.planting() }
        compose.setContent {
            AndroidCaptureScreen(planting, false, backend.session, backend.api, queue, cache, root) { done++ }
        }
        // Waits up to 10 s for the no-camera message. Tapping "Kembali" must then fire the
        // completion callback exactly once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Kamera belakang tidak tersedia atau sedang digunakan.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Kembali").performClick()
        assertEquals(1, done)
    }
}
