/*
 * Root composable that initializes the upload runtime, pulls the session, plantings, storage,
 * customer and API objects from its Koin graph, and hands them to the shared app UI. The session's
 * user id and epoch gate which plantings and queued jobs count, so data left from another user or
 * epoch is ignored. One effect sends reminders the garden size and latest report date. Another
 * watches job stages and reloads plantings when a job reaches Complete or AwaitingVideo.
 */
package id.raldaza

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.capture.AndroidCaptureScreen
import id.raldaza.capture.CaptureConfigCache
import id.raldaza.customer.CustomerController
import id.raldaza.plantings.PlantingsController
import id.raldaza.queue.AndroidUploadRuntime
import id.raldaza.queue.QueueStage
import id.raldaza.reminders.GardenReminderSettings
import id.raldaza.reminders.GardenReminders
import id.raldaza.session.SessionController
import id.raldaza.ui.RaldazaApp
import id.raldaza.ui.AppUpdateSheet
import id.raldaza.ui.theme.RaldazaTheme
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.flowOf

@Composable
fun AndroidRaldazaApp(
    context: Context,
    apiUrl: String,
    allowInsecure: Boolean,
    openGardenKey: Int = 0,
) {
    // Must run before instance is read on the next line, since the graph, queue and api all come
    // from that instance.
    AndroidUploadRuntime.initialize(context, apiUrl, allowInsecure)
    val runtime = AndroidUploadRuntime.instance
    val graph = runtime.graph
    val sessionController = graph.koin.get<SessionController>()
    val queue = runtime.queue
    val plantings = graph.koin.get<PlantingsController>()
    val session by sessionController.state.collectAsState()
    val plantingsState by plantings.state.collectAsState()
    val userId = session.session?.user?.id
    // Keyed on user and epoch so a new jobs flow is built after sign-in, sign-out or a new epoch;
    // with no user the list stays empty.
    val pendingJobs by remember(userId, session.epoch) {
        userId?.let(queue::jobs) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // Plantings state is used only when its owner and epoch match the current session; otherwise
    // it counts as no plantings.
    val activePlantings = plantingsState.takeIf { it.ownerId == userId && it.epoch == session.epoch }
        ?.plantings.orEmpty()
    // Feed the reminders with the latest report date and the current garden size.
    LaunchedEffect(userId, activePlantings, pendingJobs) {
        val zone = ZoneId.systemDefault()
        // Draft jobs are skipped; the local date of recordedAt in the system zone is used when
        // set, otherwise scheduledDate, and a job whose timestamp fails to parse is dropped.
        val queued = pendingJobs.filter { it.ownerId == userId && it.stage != QueueStage.Draft }
            .mapNotNull { job -> runCatching { job.recordedAt?.let { Instant.parse(it).atZone(zone).toLocalDate().toString() } ?: job.scheduledDate }.getOrNull() }
        val uploaded = activePlantings.mapNotNull { planting ->
            planting.today_report?.takeIf { it.upload_status == "complete" }?.let {
                runCatching { it.recorded_at?.let { recorded -> Instant.parse(recorded).atZone(zone).toLocalDate().toString() } ?: it.scheduled_date }.getOrNull()
            }
        }
        // Passes null instead of a size while plantings belong to another owner or epoch, or are
        // still loading with nothing shown yet.
        val count = plantingsState.takeIf {
            it.ownerId == userId && it.epoch == session.epoch && (!it.loading || activePlantings.isNotEmpty())
        }?.let { activePlantings.size }
        // maxOrNull compares strings, which follows date order for the ISO dates LocalDate
        // produces, and gives null when nothing is queued or uploaded.
        GardenReminders.update(context, userId, count, (queued + uploaded).maxOrNull())
    }
    if (userId != null && activePlantings.isNotEmpty()) RaldazaTheme { GardenReminderSettings(context, userId, compact = true) }
    // Reload plantings whenever a job newly reaches an upload milestone.
    LaunchedEffect(runtime, session.epoch, userId) {
        // Waits for the runtime to be ready before subscribing to the queue.
        runtime.ready.await()
        val user = session.session?.user ?: return@LaunchedEffect
        // Starts empty, so jobs already at a milestone in the first emission also cause one
        // reload.
        var previous = emptyMap<String, QueueStage>()
        queue.jobs(user.id).collect { jobsList ->
            val completed = jobsList.any { job ->
                previous[job.uuid] != job.stage && job.stage in setOf(QueueStage.Complete, QueueStage.AwaitingVideo)
            }
            if (completed) {
                val detailId = plantings.state.value.detailId
                // An open detail view is reopened to refetch it; otherwise the planting list is
                // refreshed.
                if (detailId != null) plantings.open(detailId) else plantings.refresh()
            }
            // Saves each job's stage by uuid so the next emission only reacts to stage changes.
            previous = jobsList.associate { it.uuid to it.stage }
        }
    }
    RaldazaApp(
        session = sessionController,
        deviceName = Build.MODEL,
        plantings = plantings,
        storage = graph.koin.get<StorageClient>(),
        queue = queue,
        customer = graph.koin.get<CustomerController>(),
        api = graph.koin.get<RaldazaApi>(),
        openGardenKey = openGardenKey,
        reminderSettings = { userId?.let { GardenReminderSettings(context, it) } },
        capture = { planting, video, done ->
            AndroidCaptureScreen(
                planting,
                video,
                sessionController,
                graph.koin.get<RaldazaApi>(),
                queue,
                graph.koin.get<CaptureConfigCache>(),
                File(context.noBackupFilesDir, "media"),
                done,
            )
        },
    )
    AppUpdateSheet(runtime.api)
}
