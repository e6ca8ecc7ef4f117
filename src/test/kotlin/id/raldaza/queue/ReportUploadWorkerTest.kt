/*
 * Runs the app's own upload path. AndroidUploadRuntime is initialized against a test server; a
 * customer, a field and a planting for today are created; then a photo report is enqueued.
 * Enqueuing must lead the runtime to schedule unique work named by AndroidReportUploads.name,
 * which the test waits for while idling the main looper. It then marks the work's constraints met
 * so the test WorkManager runs the worker and waits for SUCCEEDED. Finally it checks that the
 * queue job is Complete and that the server's report carries the same uuid and photo bytes.
 */
package id.raldaza.queue

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import id.raldaza.api.FieldBody
import id.raldaza.api.PlantingBody
import id.raldaza.capture.CapturedPhoto
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendServer

/** The app's own path: the runtime schedules the queued report and WorkManager runs the worker. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportUploadWorkerTest {
    @Test
    fun queuedPhotoReportIsUploadedByTheWorker() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Set up before the runtime is initialized. SynchronousExecutor runs the work on the
        // calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val server = BackendServer().apply { start() }
        AndroidUploadRuntime.initialize(context, server.apiUrl, true)
        val runtime = AndroidUploadRuntime.instance
        // ready is awaited before the runtime's session, api or queue are used.
        runtime.ready.await()
        runtime.session.register("Sari", "081234567890", "rahasia123", "rahasia123", "test")
        val login = runtime.session.state.value.session!!
        val field = runtime.api.saveField(login.token, FieldBody("Lahan", "32.01.01.1001", -6.5, 106.8))
        // Today in Asia/Jakarta, so the report is then read back as the planting's today_report.
        val today = LocalDate.now(ZoneId.of("Asia/Jakarta")).toString()
        val planting = runtime.api.savePlanting(login.token, PlantingBody(login.user.id, field.id, 1, "organic", today))
            .let { runtime.api.planting(login.token, it.id) }
        // Uses the same media/captures/<owner> layout under noBackupFilesDir as the other tests.
        val file = File(context.noBackupFilesDir, "media/captures/${login.user.id}/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(-1, -40, 7)) }
        val photo = CapturedPhoto(login.user.id, file.path, Clock.System.now().toString())
        val job = runtime.queue.enqueueFlexibleReport(login.user.id, planting, photo = photo, stage = QueueStage.PhotoQueued)

        // A local function, so every call fetches fresh WorkInfos for the job's unique work name.
        fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(AndroidReportUploads.name(login.user.id, job.uuid)).get()
        // Scheduling can happen after enqueue returns, so the loop idles the main looper and polls
        // every 50 ms, for up to 10 seconds, until the work appears.
        withTimeout(10_000) { while (work().isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); delay(50) } }
        // Constrained work stays enqueued in the test WorkManager until the test driver marks its
        // constraints met.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work().single().id)
        withTimeout(10_000) { while (work().single().state != WorkInfo.State.SUCCEEDED) { shadowOf(Looper.getMainLooper()).idle(); delay(50) } }

        assertEquals(QueueStage.Complete, runtime.queue.get(login.user.id, job.uuid)!!.stage)
        val report = runtime.api.planting(login.token, planting.id).today_report!!
        assertEquals(job.uuid to "complete", report.client_uuid to report.upload_status)
        assertArrayEquals(file.readBytes(), URL(report.photo_url).readBytes())
        server.stop()
    }
}
