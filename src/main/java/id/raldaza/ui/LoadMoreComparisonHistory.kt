package id.raldaza.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedPlanting

/**
 * Unlike the other four loaders, this one passes true as loadComparisonHistory's last argument.
 */
suspend fun loadMoreComparisonHistory(
    unit: ManagedPlanting,
    histories: SnapshotStateMap<Long, ComparisonHistory>,
    generations: MutableMap<Long, Int>,
    api: RaldazaApi,
    token: String,
) = loadComparisonHistory(histories, generations, api, token, unit.id, true)
