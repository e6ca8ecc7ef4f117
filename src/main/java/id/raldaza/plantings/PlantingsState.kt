/*
 * Immutable snapshot of the plantings screen: the owner's list, one selected planting's detail and
 * its paged reports, each part carrying its own loading, cache-origin and error fields.
 */
package id.raldaza.plantings

import id.raldaza.api.Planting
import id.raldaza.api.Report

data class PlantingsState(
    val ownerId: Long? = null,
    val epoch: Long = -1,
    val plantings: List<Planting> = emptyList(),
    val loading: Boolean = false,
    val fromCache: Boolean = false,
    val error: String? = null,
    val detailId: Long? = null,
    val detail: Planting? = null,
    val detailLoading: Boolean = false,
    val detailFromCache: Boolean = false,
    val detailError: String? = null,
    val reports: List<Report> = emptyList(),
    val reportsPage: Int = 1,
    val moreReports: Boolean = false,
)
