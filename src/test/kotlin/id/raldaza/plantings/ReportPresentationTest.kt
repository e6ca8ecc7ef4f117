/*
 * Unit tests for ReportPresentation.resolve, which turns a Planting and its queued jobs into what
 * the report card shows: message, day label, tone and allowed actions. Plantings come from
 * ReportQueueTest.planting, due on 2026-12-16 unless overridden. job builds a QueueJob for that
 * day at a given stage. No Android runtime is needed here, so the class runs without Robolectric.
 */
package id.raldaza.plantings

import id.raldaza.api.Report
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueueTest.Companion.planting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportPresentationTest {
    /**
     * Every job carries the same photo path and last error, so only the stage differs between
     * tests.
     */
    private fun job(stage: QueueStage) =
        QueueJob(7, 3, "2026-12-16", "u1", stage, photoPath = "7/u1/photo.jpg", lastError = "Tidak ada koneksi.")

    @Test
    fun dueWithoutJobOffersCapture() {
        val state = ReportPresentation.resolve(planting())
        assertEquals("Belum ada laporan", state.message)
        // The label is formatted from the planting's date 2026-12-16.
        assertEquals("Rabu, 16 Des 2026", state.dayLabel)
        assertTrue(state.canTakePhoto && state.canRecordVideo)
        assertEquals(ReportTone.Due, state.tone)
    }

    @Test
    fun submittedTodayLocksThePhoto() {
        // An upload_status of complete with a photo URL, on a planting in state submitted_today,
        // locks capture and exposes that URL.
        val report = Report(5, "u1", "2026-12-16", "complete", photo_url = "https://x/p.jpg")
        val state = ReportPresentation.resolve(planting(state = "submitted_today").copy(today_report = report))
        assertEquals(ReportTone.Submitted, state.tone)
        assertTrue(state.photoLocked)
        assertEquals("https://x/p.jpg", state.photoUrl)
        assertFalse(state.canTakePhoto)
    }

    @Test
    fun queuedJobShowsUploading() {
        val state = ReportPresentation.resolve(planting(), listOf(job(QueueStage.PhotoQueued)))
        assertEquals("Foto menunggu dikirim", state.message)
        assertEquals(ReportTone.Uploading, state.tone)
        // The queued job's one photo is counted in photoCount.
        assertEquals(1, state.photoCount)
    }

    @Test
    fun failedJobCanBeRetriedWithItsReason() {
        val state = ReportPresentation.resolve(planting(), listOf(job(QueueStage.Failed)))
        assertTrue(state.canRetry)
        assertEquals(ReportTone.Failed, state.tone)
        // errorReason is taken from the job's lastError.
        assertEquals("Tidak ada koneksi.", state.errorReason)
    }

    @Test
    fun journalDraftStaysOpenFailedJobIsRetriedAndUnknownStatusHasNoTone() {
        val state = ReportPresentation.resolve(planting(journal = true), listOf(job(QueueStage.Draft)))
        assertEquals("Draft perkembanganmu siap dilengkapi.", state.message)
        assertTrue(state.canTakePhoto)
        // A status the presentation does not handle, here rusak, yields a null tone.
        assertEquals(null, ReportPresentation.resolve(planting(status = "rusak")).tone)
        val failed = ReportPresentation.resolve(planting(journal = true), listOf(job(QueueStage.Failed)))
        assertEquals(ReportTone.Failed, failed.tone)
        // In a journal planting, a Draft job keeps capture open, but a Failed job offers retry and
        // blocks new photos.
        assertTrue(failed.canRetry && !failed.canTakePhoto)
    }
}
