package id.raldaza.ui

import id.raldaza.api.Report

/** Status daftar riwayat perbandingan. */
data class ComparisonHistory(
    val rows: List<Report> = emptyList(),
    val page: Int = 0,
    val more: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
)
