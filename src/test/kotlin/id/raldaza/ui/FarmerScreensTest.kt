/*
 * Renders the farmer's screens (HomeScreen, DetailScreen and JournalDetailScreen) by themselves,
 * giving each one a hand-built PlantingsState and QueueJob list instead of a server. Callbacks are
 * lambdas that record their arguments into local lists or counters, and after each click the test
 * checks what was recorded. In detailTakesPhotoAndSubmitsTheDraft, jobs is Compose state, so
 * setting it recomposes the screen with a draft. The journal screens are given the file-level
 * FakeStorage.
 */
package id.raldaza.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import id.raldaza.api.CropType
import id.raldaza.api.Field
import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.QueuedPhoto
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FarmerScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * As in the other UI tests, ActivityAndResources must wrap the Compose rule so the activity
     * and the resource provider are ready first.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)

    /**
     * Builds a planting whose id is also its crop type id. It sits on field 1, "Lahan Utara", in
     * the Asia/Jakarta zone with fixed dates, and report_state defaults to "due_today".
     */
    private fun planting(id: Long, crop: String, state: String = "due_today", journal: Boolean = false) = Planting(
        id = id,
        crop_type = CropType(id, crop),
        category = "organic",
        status = "tanam",
        field = Field(1, "Lahan Utara"),
        timezone = "Asia/Jakarta",
        local_date = "2026-12-16",
        report_state = state,
        journal_enabled = journal,
        start_date = "2026-11-01",
    )

    @Test fun homeListsPlantingsWithReportStateAndOpensOne() {
        val opened = mutableListOf<Long>()
        val retried = mutableListOf<Long>()
        // A failed, retryable job for owner 7 on planting 2, so that planting's card offers a
        // retry.
        val failed = QueueJob(7, 2, "2026-12-16", "u2", QueueStage.Failed, retryable = true)
        compose.setContent {
            HomeScreen(
                "Budi", PlantingsState(ownerId = 7, plantings = listOf(planting(1, "Padi"), planting(2, "Jagung"))), listOf(failed),
                { opened += it }, {}, {}, {}, { retried += it }, null, false, { }, null,
            )
        }
        compose.onNodeWithText("Halo, Budi").assertIsDisplayed()
        compose.onNodeWithText("Belum ada laporan").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Kirim ulang laporan"))
        compose.onNodeWithText("Laporan gagal dikirim. Coba lagi.").assertExists()
        compose.onNodeWithText("Kirim ulang laporan").performClick()
        // The retry callback gets planting 2, the planting id the failed job was made with.
        assertEquals(listOf(2L), retried)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Padi"))
        // The card is clicked through its OnClick semantics action, and the open callback records
        // planting 1.
        compose.onNodeWithText("Padi").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf(1L), opened)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Terkirim"))
        compose.onNodeWithText("Terkirim").performClick()
        // After "Terkirim" is clicked, neither planting should be listed and the not-found text
        // appears instead.
        compose.onNodeWithText("Tanaman tidak ditemukan").assertExists()
        // The account button should show a sign-out entry.
        compose.onNodeWithContentDescription("Akun").performClick()
        compose.onNodeWithText("Keluar").assertIsDisplayed()
    }

    @Test fun detailTakesPhotoAndSubmitsTheDraft() {
        val detail = planting(1, "Padi")
        // jobs is Compose state, so setting it below recomposes DetailScreen with the new draft.
        var jobs by mutableStateOf(emptyList<QueueJob>())
        var photos = 0
        val submitted = mutableListOf<String>()
        val removed = mutableListOf<Int>()
        compose.setContent {
            DetailScreen(
                PlantingsState(ownerId = 7, detailId = 1, detail = detail), jobs, {}, {}, { photos++ }, {}, {},
                { submitted += it }, { removed += it }, { }, { },
            )
        }
        compose.onNodeWithText("Ambil foto tanaman").performClick()
        assertEquals(1, photos)
        // The draft holds one photo whose path does not exist on disk, and the remove button is
        // still expected to show.
        jobs = listOf(QueueJob(7, 1, "2026-12-16", "u1", QueueStage.Draft, photos = listOf(QueuedPhoto(1, "/nowhere.jpg", "2026-12-16T01:00:00Z"))))
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Hapus foto 1").performClick()
        // The remove callback gets 1 for the button labelled "Hapus foto 1".
        assertEquals(listOf(1), removed)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Catatan"))
        compose.onNodeWithText("Catatan").performTextInput("Daun baru")
        compose.onNodeWithText("Kirimkan Laporan").performClick()
        // The submit callback gets the note text that was typed into "Catatan".
        assertEquals(listOf("Daun baru"), submitted)
    }

    @Test fun journalDraftNoteDiscardAndLoadMore() {
        val detail = planting(3, "Kedelai", state = "not_due", journal = true)
        // The draft already has the note "Tumbuh" and one photo, so the screen opens with both.
        val draft = QueueJob(7, 3, "2026-12-16", "d1", QueueStage.Draft, notes = "Tumbuh", photos = listOf(QueuedPhoto(1, "/nowhere.jpg", "2026-12-16T01:00:00Z")))
        val discarded = mutableListOf<String>()
        val removed = mutableListOf<Int>()
        var more = 0
        val reports = listOf(Report(5, "r5", "2026-12-10", "complete", farmer_note = "Catatan lama", recorded_at = "2026-12-10T02:00:00Z"))
        compose.setContent {
            JournalDetailScreen(
                PlantingsState(ownerId = 7, detailId = 3, detail = detail, reports = reports, moreReports = true), listOf(draft),
                {}, {}, {}, {}, {}, {}, { removed += it }, { more++ }, FakeStorage, onDiscard = { discarded += it },
            )
        }
        compose.onNodeWithText("Tumbuh").assertIsDisplayed()
        compose.onNodeWithContentDescription("Hapus foto 1").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf(1), removed)
        compose.onNodeWithText("Hapus draf").performClick()
        // Discarding passes the draft's uuid "d1".
        assertEquals(listOf("d1"), discarded)
    }

    @Test fun journalLoadsMoreReports() {
        val detail = planting(3, "Kedelai", state = "not_due", journal = true)
        var more = 0
        val reports = listOf(Report(5, "r5", "2026-12-10", "complete", farmer_note = "Catatan lama", recorded_at = "2026-12-10T02:00:00Z"))
        compose.setContent {
            JournalDetailScreen(
                PlantingsState(ownerId = 7, detailId = 3, detail = detail, reports = reports, moreReports = true), emptyList(),
                {}, {}, {}, {}, {}, {}, {}, { more++ }, FakeStorage,
            )
        }
        compose.onNodeWithText("Catatan lama").assertIsDisplayed()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Lihat catatan sebelumnya"))
        compose.onNodeWithText("Lihat catatan sebelumnya").performClick()
        // One click should call the load-more callback exactly once.
        assertEquals(1, more)
    }
}

/**
 * Built directly on the OkHttp engine, not platformEngine(). In this file it is only passed to
 * JournalDetailScreen.
 */
private val FakeStorage = id.raldaza.api.StorageClient(io.ktor.client.engine.okhttp.OkHttp.create())
