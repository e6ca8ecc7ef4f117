package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Same call as comparisonLoadFirst, without the trailing true that loadMoreComparisonHistory adds.
 */
suspend fun comparisonLoadSecond(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = loadComparisonHistory(histories, generations, api, token, unit.id)
