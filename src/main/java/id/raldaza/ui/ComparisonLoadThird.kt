package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Same call as comparisonLoadFirst; only unit.id reaches loadComparisonHistory from unit.
 */
suspend fun comparisonLoadThird(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = loadComparisonHistory(histories, generations, api, token, unit.id)
