/*
 * Tests ReportQueue on the app database and a JavaPrivateMediaStore rooted in the no-backup media
 * folder. The queue's clock returns the mutable now, so retry timing can be stepped by hand.
 * Captures are written under captures/7 and handed to the queue, which keeps its own relative
 * paths; stored resolves those paths so tests can see when queue calls delete files. The
 * companion's planting builds the Planting used here and by ReportPresentationTest.
 */
package id.raldaza.queue

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import id.raldaza.api.CropType
import id.raldaza.api.Field
import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.capture.CapturedPhoto
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val root = File(context.noBackupFilesDir, "media")
    private var now = 1_800_000_000_000L
    /**
     * The clock lambda reads now on every call, so moving now forward moves the queue's time.
     */
    private val queue = ReportQueue(context.androidDatabase(), JavaPrivateMediaStore(root)) { now }
    private val journal = planting(journal = true)

    /**
     * Writes a small file under captures/7, creating folders as needed, and returns it.
     */
    private fun capture(name: String) = File(root, "captures/7/$name").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
    private fun photo(name: String) = CapturedPhoto(7, capture(name).path, "2026-12-16T03:00:00Z")
    private fun stored(path: String) = File(root, path)

    @Test
    fun photoRemovedFromDraftAndDraftDiscarded() = runBlocking {
        // Two photos added to one journal draft get sort 1 and 2. Removing the photo with sort 1
        // deletes its file and leaves the second photo, now renumbered to sort 1. Discarding the
        // draft then removes the job and that file.
        queue.addPhotoToDraft(7, journal, photo("a.jpg"))
        val draft = queue.addPhotoToDraft(7, journal, photo("b.jpg"))!!
        assertEquals(listOf(1, 2), draft.photos.map { it.sort })
        val left = queue.removeDraftMedia(7, draft.uuid, 1)
        assertEquals(listOf(QueuedPhoto(1, draft.photos[1].path, draft.photos[1].takenAt)), left.photos)
        assertFalse(stored(draft.photos[0].path).exists())
        queue.discardDraft(7, draft.uuid)
        assertNull(queue.get(7, draft.uuid))
        assertFalse(stored(draft.photos[1].path).exists())
    }

    @Test
    fun failedJobRetriesOnlyOnceItsTimeHasCome() = runBlocking {
        val job = queue.enqueueFlexibleReport(owner = 7, planting = planting(), photo = photo("c.jpg"), stage = QueueStage.PhotoQueued)
        // claim returns a lease, which fail and release take. fail with retryable and retryAt
        // records the error and the earliest time a retry is allowed.
        val lease = queue.claim(7, job.uuid)!!
        assertTrue(queue.fail(lease, "Tidak ada koneksi.", retryable = true, retryAt = now + 60_000))
        queue.release(lease)
        assertEquals("Tidak ada koneksi.", queue.get(7, job.uuid)!!.lastError)
        // Before retryAt, retry is refused. Once now has moved 60 seconds ahead, it succeeds,
        // returning the job to PhotoQueued with lastError cleared.
        assertFalse(queue.retry(7, job.uuid))
        now += 60_000
        assertTrue(queue.retry(7, job.uuid))
        val retried = queue.get(7, job.uuid)!!
        assertEquals(QueueStage.PhotoQueued, retried.stage)
        assertNull(retried.lastError)
    }

    @Test
    fun completeJobsLoseTheirFiles() = runBlocking {
        val job = queue.enqueueFlexibleReport(owner = 7, planting = planting(), photo = photo("d.jpg"), stage = QueueStage.PhotoQueued)
        val lease = queue.claim(7, job.uuid)!!
        // acknowledge with the server's Report marks the job Complete and deletes its photo.
        val done = queue.acknowledge(lease, Report(5, job.uuid, job.scheduledDate, "complete"))!!
        assertEquals(QueueStage.Complete, done.stage)
        assertFalse(stored(job.photoPath!!).exists())
        // A complete job whose files are still there (cleanup cut short) loses them on cleanupCompleted.
        val leftover = queue.enqueueFlexibleReport(owner = 7, planting = planting(id = 4), photo = photo("e.jpg"), stage = QueueStage.PhotoQueued)
        // Writes the row straight into the database as Complete while its photo file still exists,
        // so cleanupCompleted has leftover files to remove.
        context.androidDatabase().database.raldazaQueries.upsertJob(7, leftover.uuid, 4, leftover.scheduledDate, 0,
            queue.json.encodeToString(QueueJob.serializer(), leftover.copy(stage = QueueStage.Complete)))
        queue.cleanupCompleted(7)
        assertFalse(stored(leftover.photoPath!!).exists())
        // Both jobs for owner 7 now count as Complete.
        assertEquals(2, queue.jobs(7).first().count { it.stage == QueueStage.Complete })
    }

    companion object {
        /**
         * Defaults to planting 3 on field 2, due on 2026-12-16 in Asia/Jakarta with status tanam;
         * callers override the id, journal flag, state or status.
         */
        fun planting(id: Long = 3, journal: Boolean = false, state: String = "due_today", status: String = "tanam") = Planting(
            id, CropType(1, "Padi"), "organik", status, Field(2, "Lahan"), "Asia/Jakarta", "2026-12-16", state, journal_enabled = journal,
        )
    }
}
