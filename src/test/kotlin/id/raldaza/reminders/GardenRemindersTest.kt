/*
 * Tests the daily garden reminder in two ways: the GardenReminderSettings composable under a
 * Compose rule, and GardenReminderWorker run directly against an upload runtime. The UI tests call
 * update for owner 7, render the settings and click through them. They then bump shown to rebuild
 * the content and check both what it reads back and the work tagged garden-daily-reminder. The
 * worker tests register a new farmer on one shared server, optionally let a block add data, enable
 * reminders for that farmer, run the worker once and return the notifications posted.
 */
package id.raldaza.reminders

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import id.raldaza.api.FieldBody
import id.raldaza.api.PlantingBody
import id.raldaza.queue.AndroidUploadRuntime
import id.raldaza.queue.QueueStage
import id.raldaza.ui.ActivityAndResources
import id.raldaza.ui.theme.RaldazaTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GardenRemindersTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * ActivityAndResources is the outer rule, so it wraps the Compose rule and is applied before
     * the activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ActivityAndResources).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = GardenReminders.preferences(context)
    /**
     * A getter, so every read queries WorkManager afresh.
     */
    private val work get() = WorkManager.getInstance(context).getWorkInfosByTag("garden-daily-reminder").get()
    /**
     * Used as a key around the content: bumping it rebuilds GardenReminderSettings, so the UI
     * reads the saved values again instead of keeping its own state.
     */
    private val shown = mutableIntStateOf(0)

    init {
        // Test WorkManager is set up before anything schedules work, and the notification
        // permission is granted so the worker may post.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The upload runtime is made once: one server, a new farmer per test. */
    companion object {
        /**
         * Lazy and in the companion, so one server serves every test in the class and is stopped
         * once after them all. farmers counts registrations.
         */
        private val server by lazy { BackendServer().apply { start() } }
        private var farmers = 0
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    private fun show(compact: Boolean = false) {
        // Updates reminders for owner 7, with one active plant and nothing recorded, before the
        // settings render.
        GardenReminders.update(context, 7, activePlants = 1, recordedDate = null)
        compose.setContent { RaldazaTheme { key(shown.intValue) { GardenReminderSettings(context, 7, compact) } } }
    }

    @Test fun settingsAreSavedReadBackAndScheduled() {
        show()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Izinkan").performClick()
        compose.onNodeWithText("Jam (0-23)").performTextReplacement("6")
        compose.onNodeWithText("Menit (0-59)").performTextReplacement("3")
        compose.onNodeWithText("Simpan waktu").performClick()
        shown.intValue++
        compose.onNodeWithText("Pengingat aktif").assertExists()
        compose.onNodeWithText("6").assertExists()
        compose.onNodeWithText("03").assertExists()
        // The earlier 17:00 run was cancelled.
        val delay = work.single { !it.state.isFinished }.initialDelayMillis
        // Turns the delay back into a clock time. Adding 30 seconds and truncating to minutes
        // absorbs the few seconds between scheduling and this check: for example, 06:03:04 plus 30
        // seconds is 06:03:34, truncated to 06:03.
        val at = ZonedDateTime.now().plusNanos(delay * 1_000_000).plusSeconds(30).truncatedTo(ChronoUnit.MINUTES)
        assertEquals(LocalTime.of(6, 3), at.toLocalTime())
        // The next 06:03 is never more than a day ahead.
        assertTrue(delay in 0..86_400_000)
    }

    @Test fun compactOffersOnlyTheDialogOnce() {
        // Compact mode has no save-time button. Choosing Nanti closes the dialog; after a rebuild
        // the dialog is not offered again, and no work is scheduled.
        show(compact = true)
        compose.onNodeWithText("Simpan waktu").assertDoesNotExist()
        compose.onNodeWithText("Nanti").performClick()
        shown.intValue++
        compose.onNodeWithText("Izinkan").assertDoesNotExist()
        assertTrue(work.isEmpty())
    }

    /** The worker's run for a new farmer: reminders on, a planting, what [report] did. */
    private fun runWorker(report: suspend AndroidUploadRuntime.(Long, String) -> Unit = { _, _ -> }) = runBlocking {
        AndroidUploadRuntime.initialize(context, server.apiUrl, true)
        val runtime = AndroidUploadRuntime.instance.apply { ready.await() }
        // Logs out first so register starts from a signed-out session.
        runtime.session.logout()
        // ++farmers gives each registration a different phone number on the shared server.
        runtime.session.register("Sari", "0812345678${++farmers}", "rahasia1", "rahasia1", "t")
        val (token, user) = runtime.session.state.value.session!!
        runtime.report(user.id, token)
        // Reminders are enabled per owner through the enabled_<id> key, before update and the
        // worker run.
        preferences.edit().putBoolean("enabled_${user.id}", true).apply()
        GardenReminders.update(context, user.id, activePlants = 1, recordedDate = null)
        // Runs the worker once, directly, with the owner id as input data, instead of waiting for
        // the scheduled work.
        TestListenableWorkerBuilder<GardenReminderWorker>(context).setInputData(workDataOf("owner" to user.id)).build().doWork()
        // Returns every notification posted, for the caller to inspect.
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test fun noReportTodayNotifiesAndOpensTheGarden() {
        // With nothing recorded, exactly one notification is expected. Its content intent opens
        // MainActivity with open_garden set to true.
        val notification = runWorker().single()
        assertEquals("Ada perkembangan baru di kebunmu?", shadowOf(notification).contentTitle)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("id.raldaza.android.MainActivity", intent.component!!.className)
        assertTrue(intent.getBooleanExtra("open_garden", false))
    }

    @Test fun aReportRecordedTodayKeepsItQuiet() {
        // Creates a journal planting and queues a notes-only report for it today; after that, the
        // worker is expected to post nothing.
        val notifications = runWorker { owner, token ->
            val field = api.saveField(token, FieldBody("L", "32.01.01.1001", -6.5, 106.8))
            val planting = api.savePlanting(token, PlantingBody(owner, field.id, 1, "organic", LocalDate.now().toString(), journal = true))
            queue.enqueueFlexibleReport(owner, api.planting(token, planting.id), notes = "Daun", stage = QueueStage.PhotoQueued)
        }
        assertTrue(notifications.isEmpty())
    }
}
