package id.raldaza.queue

import id.raldaza.capture.PrivateMediaStore
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ReportQueue(private val files: PrivateMediaStore, private val clock: () -> Long) {

    suspend fun removeVideoFromDraft(ownerId: Long, uuid: String): QueueJob {
        val target = get(ownerId, uuid) ?: error("Job tidak ditemukan.")
        require(target.stage == QueueStage.Draft) { "Hanya draft yang dapat diubah videonya." }
        target.video?.let { video ->
            files.delete(ownerId, video.path)
            video.thumbnails.forEach { thumb -> files.delete(ownerId, thumb.path) }
        }
        // Claiming, updating and releasing must finish even if the caller is cancelled,
        // so the lease is never left behind.
        return withContext(NonCancellable) {
            val lease = claim(ownerId, uuid) ?: error("Laporan sedang diproses. Coba lagi.")
            // Holds the original lease until the mutation bumps the generation.
            var activeLease: JobLease? = lease
            try {
                // Stage is checked again after claiming, since it may have left Draft after the
                // earlier check.
                mutate(lease) { current ->
                    if (current.stage != QueueStage.Draft) null
                    else {
                        val generation = current.generation + 1L
                        // Release has to use the bumped generation, so the lease is rebuilt to
                        // match the job this mutation writes.
                        activeLease = lease.copy(generation = generation)
                        current.copy(generation = generation, updatedAt = clock(), video = null)
                    }
                }
            } finally {
                activeLease?.let { release(it) }
            }
        }.also { currentCoroutineContext().ensureActive() } ?: error("Gagal menghapus video dari draft.")
    }

}
