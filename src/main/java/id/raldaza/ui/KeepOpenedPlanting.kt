package id.raldaza.ui

import androidx.compose.runtime.State
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.session.SessionState
import kotlinx.coroutines.awaitCancellation

/**
 * Memuat ulang daftar tanam lewat [PlantingsController.refresh], lalu membuka kembali detail yang
 * tadinya terbuka bila epoch [PlantingsState] masih sama dengan epoch [SessionState]. Epoch berbeda
 * berarti [openedId] dilupakan. Sesudahnya diam sampai dibatalkan.
 */
internal suspend fun keepOpenedPlanting(
    plantings: PlantingsController,
    plantingState: State<PlantingsState>,
    sessionState: State<SessionState>,
) {
    // Read before refresh(), so this is the id that was open before reloading.
    var openedId = plantings.state.value.detailId
    if (plantingState.value.epoch != sessionState.value.epoch) {
        // Masa kerja baru: jangan pertahankan detail yang basi.
        openedId = null
    }
    plantings.refresh()
    if (openedId != null) {
        // Reopened only after refresh() returns, so the detail is opened on the reloaded list.
        plantings.open(openedId)
    }
    // Tahan sampai dibatalkan.
    awaitCancellation()
}
