package id.raldaza.queue

import id.raldaza.api.Planting
import id.raldaza.capture.PrivateMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ReportQueue internal constructor(
    private val dao: ReportQueueDao,
    private val files: PrivateMediaStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Looks up the draft that already exists for this planting, off the main thread.
    private suspend fun addPhotoToDraftExisting(
        planting: Planting,
        ownerId: Long,
    ): QueueJob? = withContext(Dispatchers.Default) {
        dao.findDraftForPlanting(ownerId, planting.id)
    }

    /**
     * Removes one local draft photo by its sort number and renumbers the remaining photos.
     * The photo file is deleted first; the job row is then updated under a lease in a
     * non-cancellable context, and the lease is always released afterwards.
     */
    suspend fun removePhotoFromDraft(ownerId: Long, uuid: String, sort: Int): QueueJob {
        val current = get(ownerId, uuid) ?: throw IllegalStateException("Job tidak ditemukan.")
        if (current.stage != QueueStage.Draft) {
            throw IllegalArgumentException("Hanya draft yang dapat diubah fotonya.")
        }
        val target = current.photos.firstOrNull { it.sort == sort }
        target?.let { files.delete(ownerId, it.path) }
        // Renumbers from 1 with no gaps: removing sort 2 from 1,2,3 leaves 1,2.
        val remaining = current.photos.filter { it.sort != sort }.mapIndexed { index, photo ->
            photo.copy(sort = index + 1)
        }
        // With no photos left this is null, which clears photoPath and photoTakenAt.
        val primary = remaining.firstOrNull()
        var lease: JobLease? = null
        val updated = withContext(NonCancellable) {
            val claimed = claim(ownerId, uuid)
                ?: throw IllegalStateException("Laporan sedang diproses. Coba lagi.")
            lease = claimed
            try {
                mutate(claimed) { job ->
                    if (job.stage != QueueStage.Draft) return@mutate null
                    val nextGeneration = job.generation + 1
                    // Keeps the lease's generation in step with the row written below, so the
                    // release in finally uses the new generation rather than the claimed one.
                    lease = claimed.copy(generation = nextGeneration)
                    job.copy(
                        photoPath = primary?.path,
                        photoTakenAt = primary?.takenAt,
                        photos = remaining,
                        generation = nextGeneration,
                        updatedAt = clock(),
                    )
                }
            } finally {
                lease?.let { release(it) }
            }
        }
        // Runs after the non-cancellable write and release, so a cancelled caller gets a
        // CancellationException only once the row and lease are settled.
        currentCoroutineContext().ensureActive()
        return updated ?: throw IllegalStateException("Gagal menghapus foto dari draft.")
    }

}
