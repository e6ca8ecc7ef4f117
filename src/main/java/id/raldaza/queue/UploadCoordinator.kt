package id.raldaza.queue

import id.raldaza.api.RaldazaApi
import id.raldaza.api.LoginSession
import id.raldaza.api.Report
import id.raldaza.session.SessionController
import id.raldaza.session.SessionState
import java.util.concurrent.CancellationException

class UploadCoordinator(
    private val api: RaldazaApi,
    private val session: SessionController,
) {

    /**
     * Throws CancellationException when the epoch, login session or busy flag differ from the
     * captured state, so sending stops under a changed session.
     */
    private fun sendActive(state: SessionState, session: LoginSession) {
        if (
            this.session.state.value.epoch != state.epoch ||
            this.session.state.value.session != session ||
            this.session.state.value.busy
        ) {
            throw CancellationException("Sesi pengiriman berubah.")
        }
    }

    private suspend fun sendReconcile(
        job: QueueJob,
        session: LoginSession,
        _uploadKey: String,
    ): Report? {
        // All three attempts reuse one upload key with idempotent set; null data falls through to
        // the next attempt instead of returning.
        if (job.photoTakenAt != null) {
            api.createReport(
                token = session.token,
                plantingId = job.plantingId,
                uploadKey = _uploadKey,
                photoTakenAt = job.photoTakenAt,
                notes = job.notes,
                recordedAt = job.recordedAt,
                idempotent = true,
            ).data?.let { return it }
        }

        // Coba konfirmasi laporan yang sudah ada; bila gagal, buat laporan tanpa foto.
        job.reportId?.let { reportId ->
            try {
                api.confirmPhoto(session.token, reportId)
            } catch (e: Exception) {
                // Any confirmation failure counts as no result, so the photo-less create still
                // runs.
                null
            }?.let { return it }
        }

        return api.createReport(
            token = session.token,
            plantingId = job.plantingId,
            uploadKey = _uploadKey,
            photoTakenAt = null,
            notes = job.notes,
            recordedAt = job.recordedAt,
            idempotent = true,
        ).data
    }
}
