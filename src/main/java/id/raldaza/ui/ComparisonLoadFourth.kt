/*
 * Passes only the planting's id and the caller's shared maps, API client and token on to
 * loadComparisonHistory.
 */
package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Any exception from loadComparisonHistory reaches the caller.
 */
suspend fun comparisonLoadFourth(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = loadComparisonHistory(histories, generations, api, token, unit.id)
