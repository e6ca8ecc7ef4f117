package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Unlike the other four loaders, this one passes true as load's last argument.
 */
suspend fun comparisonLoadFifth(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = load(histories, generations, api, token, unit.id, true)
