package id.raldaza.ui

import id.raldaza.plantings.PlantingsController

/** Muat halaman riwayat laporan berikutnya. */
internal suspend fun loadMoreReports(plantings: PlantingsController) {
    plantings.moreReports()
}
