package id.raldaza.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import id.raldaza.queue.AndroidUploadRuntime
import id.raldaza.queue.QueueStage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/** Satu notifikasi hangat dapat datang per hari bagi sesi yang sama. */
class GardenReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val owner = inputData.getLong("owner", 0L)
        val preferences = GardenReminders.preferences(applicationContext)
        // Work enqueued for an earlier owner ends quietly here and does not schedule a follow-up.
        if (preferences.getLong("owner", 0L) != owner) return Result.success()
        val runtime = AndroidUploadRuntime.instance
        runtime.ready.await()
        val session = runtime.session.state.value.session
        // A signed-out or different user clears the snapshot. That cancels all reminder work, so
        // the chain stops.
        if (session == null || session.user.id != owner) {
            GardenReminders.update(applicationContext, null, activePlants = 0, recordedDate = null)
            return Result.success()
        }
        val today = LocalDate.now().toString()
        val recorded =
            runtime.queue.jobs(owner).first().any { job ->
                job.stage != QueueStage.Draft &&
                    job.recordedAt?.let { value ->
                        runCatching {
                            // The recording time is compared by the device's local date. An
                            // unparsable value counts as not today.
                            Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDate()
                                .toString() == today
                        }.getOrDefault(false)
                    } == true
            }
        if (recorded) {
            GardenReminders.update(applicationContext, owner, activePlants = null, recordedDate = today)
        }
        GardenReminders.deliverIfDue(applicationContext, owner)
        // Today's slot has already run, so the next run is always tomorrow. Without this call, no
        // further reminder is enqueued.
        GardenReminders.schedule(applicationContext, tomorrow = true)
        return Result.success()
    }
}
