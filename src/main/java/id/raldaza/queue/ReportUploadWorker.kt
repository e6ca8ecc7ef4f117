/*
 * Uploads one queued report, identified by owner and uuid, as a foreground WorkManager job. doWork
 * waits for the shared runtime, takes one session snapshot and skips the work when the user no
 * longer matches or an app update is required. It then sends the photo and, if present, the video
 * under an eight-minute timeout, while a monitor cancels the upload if the session changes, turns
 * busy or starts requiring an update. Interruptions and any stage still left to transfer go
 * through retryOrStop, which retries a few runs and then marks the job as a retryable failure
 * while holding a queue lease.
 */
package id.raldaza.queue

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import id.raldaza.api.ApiFailure
import id.raldaza.capture.PhotoReporting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ReportUploadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val owner = inputData.getLong("owner", 0)
        val uuid = inputData.getString("uuid") ?: return Result.failure()
        val runtime = AndroidUploadRuntime.instance
        // The snapshot is read only after the runtime is ready, and its epoch becomes the
        // reference for every later session check.
        runtime.ready.await()
        val snapshot = runtime.session.state.value
        val user = snapshot.session?.user
        // Success, not failure, ends the work quietly when the signed-in user differs from the
        // owner, so WorkManager does not retry it.
        if (snapshot.session == null || user == null || user.id != owner) return Result.success()
        try {
            // An ApiFailure from the refresh is ignored, so the last known updateRequired value
            // decides, while cancellation is rethrown.
            runtime.api.refreshAppVersion()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
        }
        if (runtime.api.updateRequired) return Result.success()
        if (snapshot.busy) return retryOrStop(owner, uuid, snapshot.epoch)
        val job = runtime.queue.get(owner, uuid) ?: return Result.success()
        if (job.stage == QueueStage.Complete ||
            job.stage == QueueStage.AwaitingVideo ||
            job.stage == QueueStage.Failed && !job.retryable
        ) return Result.success()
        try {
            setForeground(getForegroundInfo())
            // A failed job is first reset through retry; if that returns false, the run counts as
            // interrupted.
            if (job.stage == QueueStage.Failed && !runtime.queue.retry(owner, uuid)) {
                return retryOrStop(owner, uuid, snapshot.epoch)
            }
            // 8 × 60 × 1,000 = 480,000 ms; on expiry a TimeoutCancellationException reaches the
            // CancellationException handler below.
            withTimeout(8 * 60 * 1_000L) {
                coroutineScope {
                    val upload = async {
                        // The entry is read again because retry or another writer may have changed
                        // it since the first read.
                        val current = runtime.queue.get(owner, uuid) ?: return@async
                        if (!current.photoConfirmed) {
                            runtime.graph.koin.scopeRegistry.rootScope
                                .get<PhotoReporting>()
                                .send(owner, uuid)
                        }
                        // Read after the photo send, so a video attached meanwhile is also sent.
                        if (runtime.queue.get(owner, uuid)?.video != null) {
                            runtime.graph.koin.scopeRegistry.rootScope
                                .get<UploadCoordinator>()
                                .send(owner, uuid)
                        }
                    }
                    // Stops the upload once the session changes, becomes busy or an update is required.
                    val monitor = launch {
                        // combine emits only after both flows have emitted; the appVersion value
                        // is unused and only re-runs the check whenever it changes.
                        combine(
                            runtime.session.state,
                            runtime.api.appVersion,
                        ) { current, _ ->
                            current.epoch != snapshot.epoch ||
                                current.session != snapshot.session ||
                                current.busy ||
                                runtime.api.updateRequired
                        }.first { it }
                        // Cancelling upload makes upload.await throw CancellationException, which
                        // is handled as an interruption.
                        upload.cancel()
                    }
                    try {
                        upload.await()
                    } finally {
                        // Without this, coroutineScope would wait for the monitor, which may never
                        // see a triggering change.
                        monitor.cancel()
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrows if the worker itself was stopped, so only a timeout or the monitor's
            // cancellation goes on to retryOrStop.
            currentCoroutineContext().ensureActive()
            return retryOrStop(owner, uuid, snapshot.epoch)
        } catch (error: Exception) {
            return retryOrStop(owner, uuid, snapshot.epoch)
        }
        val final = runtime.queue.get(owner, uuid) ?: return Result.success()
        if (runtime.api.updateRequired) return Result.success()
        // A stage still transferable, or a retryable failure, after the upload means the work is
        // not finished.
        return if (final.stage in AndroidReportUploads.transferable ||
            final.stage == QueueStage.Failed && final.retryable
        ) retryOrStop(owner, uuid, snapshot.epoch) else Result.success()
    }

    private suspend fun retryOrStop(owner: Long, uuid: String, epoch: Long): Result {
        val runtime = AndroidUploadRuntime.instance
        if (runtime.api.updateRequired) return Result.success()
        val current = runtime.session.state.value
        val user = current.session?.user
        if (current.epoch != epoch || current.session == null || user == null ||
            user.id != owner
        ) return Result.success()
        // runAttemptCount starts at 0, so runs 0 to 3 retry and the run with count 4 records the
        // failure.
        if (runAttemptCount < 4) return Result.retry()
        // Failure is returned unmarked when no lease can be claimed.
        val lease = runtime.queue.claim(owner, uuid) ?: return Result.failure()
        try {
            runtime.queue.fail(
                lease = lease,
                message = "Pengiriman berhenti sementara. Coba kirim lagi.",
                retryable = true,
                retryAt = runtime.queue.get(owner, uuid)?.retryAt
            )
        } finally {
            // NonCancellable lets the release finish even while this coroutine is being cancelled.
            withContext(NonCancellable) {
                runtime.queue.release(lease)
            }
        }
        return Result.failure()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                "report-uploads",
                "Pengiriman laporan",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val notification = NotificationCompat.Builder(applicationContext, "report-uploads")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Mengirim laporan Raldaza")
            .setContentText("Laporan tersimpan saat pengiriman terputus.")
            .setOngoing(true)
            .build()
        // From Android Q on, the foreground info also declares the data sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                id.hashCode(),
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }
}
