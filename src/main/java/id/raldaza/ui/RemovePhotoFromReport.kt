package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.currentReportJob
import id.raldaza.queue.QueueJob
import id.raldaza.queue.ReportQueue
import java.util.concurrent.CancellationException

/** Hapus satu foto di indeks `sort` dari draf laporan, lalu muat ulang detail planting. */
internal suspend fun removePhotoFromReport(
    visible: PlantingsState,
    jobs: List<QueueJob>,
    queue: ReportQueue?,
    owner: Long?,
    sort: Int,
    plantings: PlantingsController,
    journalError: MutableState<String?>,
) {
    val planting = visible.detail ?: return
    // Tanpa pekerjaan lapor, tidak ada yang bisa dihapus fotonya.
    val job = currentReportJob(planting, jobs) ?: return
    try {
        if (queue != null) {
            // A null owner returns here and skips the refresh below, while a null queue still
            // refreshes.
            val sessionOwner = owner ?: return
            queue.removePhotoFromDraft(sessionOwner, job.uuid, sort)
        }
    } catch (e: CancellationException) {
        // Pembatalan diteruskan; refresh di bawah tidak dijalankan.
        throw e
    } catch (e: Exception) {
        journalError.value = e.message ?: "Foto belum dapat dihapus."
    }
    // Runs after a success and after a caught failure alike.
    plantings.refreshDetailSilently(planting.id)
}
