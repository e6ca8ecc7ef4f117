/*
 * Schedules report uploads as WorkManager requests, one unique request per job, tagged by owner.
 * schedule stores the job list as the snapshot that pendingCount reads, then passes each eligible
 * job to enqueue. pause cancels every request with the owner's tag; resume does nothing, so work
 * restarts only on a later schedule or enqueue.
 */
package id.raldaza.queue

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import id.raldaza.session.SessionTransfers
import java.util.concurrent.TimeUnit

class AndroidReportUploads(context: Context) : SessionTransfers {
    private val manager = WorkManager.getInstance(context.applicationContext)
    /**
     * schedule replaces this list whole and never mutates it; it is volatile so readers on other
     * threads see the newest list.
     */
    @Volatile
    private var pending: List<QueueJob> = emptyList()

    /**
     * Reads only this snapshot, not WorkManager state.
     */
    override fun pendingCount(ownerId: Long): Int =
        pending.count { it.ownerId == ownerId && it.stage != QueueStage.Complete }

    override suspend fun pause(ownerId: Long) {
        manager.cancelAllWorkByTag(tag(ownerId)).result.await()
    }

    override suspend fun resume(ownerId: Long) = Unit

    /**
     * Failed jobs are enqueued again only when they are retryable and resumeFailures is true.
     */
    suspend fun schedule(jobs: List<QueueJob>, resumeFailures: Boolean = true) {
        pending = jobs
        jobs.filter { job ->
            job.stage in transferable || (resumeFailures && job.stage == QueueStage.Failed && job.retryable)
        }.forEach { enqueue(it) }
    }

    suspend fun enqueue(job: QueueJob) {
        val input = workDataOf(
            "owner" to job.ownerId,
            "uuid" to job.uuid,
        )
        val request = OneTimeWorkRequestBuilder<ReportUploadWorker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(tag(job.ownerId))
            .build()
        // KEEP drops the new request while a same-named one is unfinished, so repeated scheduling
        // adds no duplicates.
        manager.enqueueUniqueWork(
            name(job.ownerId, job.uuid),
            ExistingWorkPolicy.KEEP,
            request,
        ).result.await()
    }

    companion object {
        val transferable = setOf(
            QueueStage.PhotoQueued,
            QueueStage.PhotoUploading,
            QueueStage.VideoQueued,
            QueueStage.VideoUploading,
            QueueStage.Finalizing,
        )

        /**
         * Owner 7 and uuid abc give report-7-abc.
         */
        fun name(ownerId: Long, uuid: String) = "report-$ownerId-$uuid"

        private fun tag(ownerId: Long) = "report-owner-$ownerId"
    }
}
