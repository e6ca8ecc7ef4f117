/*
 * Sends one queued video report end to end against BackendFixture. PhotoReporting sends the photo
 * part and UploadCoordinator the video; both share the queue, the StorageClient and the media
 * store. upload repeats the worker's order of steps for one job, so the test runs without
 * WorkManager. Afterwards the planting's today_report is read back from the server, and its
 * video_url is downloaded to compare bytes with the clip written.
 */
package id.raldaza.queue

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.capture.CapturedPhoto
import id.raldaza.capture.CapturedVideo
import id.raldaza.capture.PhotoReporting
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import java.io.File
import java.net.URL
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportUploadTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val root = File(context.noBackupFilesDir, "media")
    private val backend = BackendFixture()
    private val files = JavaPrivateMediaStore(root)
    private val queue = ReportQueue(context.androidDatabase(), files)
    private val storage = StorageClient(platformEngine(), allowInsecure = true)
    private val photos = PhotoReporting(backend.api, backend.session, queue, storage, files)
    /**
     * Both senders read captures through the same files store rooted at root.
     */
    private val videos = UploadCoordinator(backend.api, backend.session, queue, storage, files)

    @After fun stop() = backend.stop()

    private fun capture(name: String, bytes: ByteArray) =
        File(root, "captures/${backend.owner}/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }.path

    /** What ReportUploadWorker does for one job: the photo part while unconfirmed, then the video. */
    private suspend fun upload(uuid: String) {
        // The photo is sent only while unconfirmed, so a rerun does not resend it. The job is read
        // again before the video step because the photo send changes it.
        if (!queue.get(backend.owner, uuid)!!.photoConfirmed) photos.send(backend.owner, uuid)
        // A safe call: the video step runs only if the reread job exists and still has a video.
        if (queue.get(backend.owner, uuid)?.video != null) videos.send(backend.owner, uuid)
    }

    @Test
    fun videoReportIsSentInPartsWithThumbnails() = runBlocking {
        val planting = backend.planting()
        val takenAt = Clock.System.now().toString()
        val photo = CapturedPhoto(backend.owner, capture("p.jpg", byteArrayOf(-1, -40, 9)), takenAt)
        // 6 MiB of patterned bytes; the job is expected to record two numbered parts for it.
        val clip = ByteArray(6 * 1024 * 1024) { (it % 251).toByte() }
        val thumbs = (1..3).map { capture("t$it.jpg", byteArrayOf(-1, -40, it.toByte())) }
        val video = CapturedVideo(backend.owner, capture("v.mp4", clip), takenAt, 5, 854, 480, thumbs)
        val job = queue.enqueueFlexibleReport(backend.owner, planting, photo, video, stage = QueueStage.PhotoQueued)
        upload(job.uuid)
        val done = queue.get(backend.owner, job.uuid)!!
        assertEquals(QueueStage.Complete, done.stage)
        assertEquals(listOf(1, 2), done.parts.map { it.number })
        val report = backend.api.planting(backend.login.token, planting.id).today_report!!
        assertEquals("complete", report.upload_status)
        assertEquals(3, report.thumbnail_urls.size)
        // Downloads the stored video from its URL and compares it byte for byte with the original
        // clip.
        assertArrayEquals(clip, URL(report.video_url).readBytes())
    }
}
