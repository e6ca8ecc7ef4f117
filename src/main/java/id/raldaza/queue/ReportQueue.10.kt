package id.raldaza.queue

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ReportQueue(
    private val clock: () -> Long,
) {

    /** Moves a draft into the upload queue after checking that it has enough content to be sent. */
    suspend fun submitDraft(ownerId: Long, uuid: String, notes: String?): QueueJob? {
        val current = get(ownerId, uuid) ?: return null
        if (current.stage != QueueStage.Draft) return null
        
        val isPhotoProvided = current.photos.isNotEmpty() || current.photoPath != null
        val isVideoOnly = !isPhotoProvided && current.recordedAt != null && (current.video != null || !(notes ?: current.notes).isNullOrBlank())
        
        require(isPhotoProvided || isVideoOnly) {
            "Minimal sertakan 1 foto tanaman untuk mengirimkan laporan."
        }
        
        var acquiredLease: JobLease? = null
        // Claim, mutate and release run without cancellation, so a cancelled caller never leaves
        // the draft half-submitted or its lease held.
        return withContext(kotlinx.coroutines.NonCancellable) {
            val lease = claim(ownerId, uuid) ?: return@withContext null
            acquiredLease = lease
            try {
                mutate(lease) { job ->
                    if (job.stage != QueueStage.Draft) return@mutate null
                    
                    // Re-verify completeness against the current state of the job
                    val isPhotoProvidedInner = job.photos.isNotEmpty() || job.photoPath != null
                    // The job may have changed between get and claim, so completeness is checked
                    // again under the lease.
                    val isVideoOnlyInner = !isPhotoProvidedInner && job.recordedAt != null && (job.video != null || !(notes ?: job.notes).isNullOrBlank())
                    
                    require(isPhotoProvidedInner || isVideoOnlyInner) {
                        "Minimal sertakan 1 foto tanaman untuk mengirimkan laporan."
                    }

                    val nextStage = when {
                        job.photos.isEmpty() && job.photoPath == null -> {
                            // Without photos, a job with video becomes VideoQueued; a notes-only
                            // job still becomes PhotoQueued.
                            if (job.video != null) QueueStage.VideoQueued else QueueStage.PhotoQueued
                        }
                        else -> QueueStage.PhotoQueued
                    }
                    
                    val hasVideoOnly = job.photos.isEmpty() && job.photoPath == null && job.video != null

                    val nextGen = job.generation + 1L
                    // mutate bumps the generation, so the lease is updated to match and the
                    // finally block releases it at the job's new generation.
                    acquiredLease = lease.copy(generation = nextGen)

                    job.copy(
                        stage = nextStage,
                        generation = nextGen,
                        notes = if (notes != null) notes.trim().takeIf { it.isNotBlank() } else job.notes,
                        hasVideoOnly = hasVideoOnly,
                        updatedAt = clock(),
                    )
                }
            } finally {
                acquiredLease?.let { l -> release(l) }
            }
        }.also {
            // Cancellation is checked only after the commit, so a cancelled caller still gets the
            // committed stage but then sees the cancellation.
            coroutineContext.ensureActive()
        }
    }

    /** Saves the trimmed notes of a draft; blank notes are cleared. */
    suspend fun saveDraftNotes(ownerId: Long, uuid: String, notes: String) {
        require(notes.length <= 1_000)
        val lease = checkNotNull(claim(ownerId, uuid)) { "Draft sedang disimpan. Coba lagi." }
        try {
            mutate(lease) { job ->
                if (job.stage != QueueStage.Draft) return@mutate null
                job.copy(notes = notes.trim().takeIf(String::isNotBlank))
            }
        } finally {
            // Release also runs on cancellation, so a failed save never keeps the draft locked.
            withContext(kotlinx.coroutines.NonCancellable) {
                release(lease)
            }
        }
    }

}
