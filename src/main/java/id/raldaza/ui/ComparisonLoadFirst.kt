/*
 * Forwards one planting's id, with the caller's history map, generation map, API client and token,
 * to loadComparisonHistory.
 */
package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Returns whatever loadComparisonHistory returns, unchanged.
 */
suspend fun comparisonLoadFirst(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = loadComparisonHistory(histories, generations, api, token, unit.id)
