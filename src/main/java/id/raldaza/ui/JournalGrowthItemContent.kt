/*
 * Renders one growth-report row of a lazy list by index. It hands the shared planting, storage
 * client and `playing` state to GrowthTimelineItem.
 */
package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.api.StorageClient

class JournalGrowthItemContent(
    private val items: List<Report>,
    private val planting: Planting,
    private val client: StorageClient,
    private val playing: MutableState<String>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside `items` throws before anything is drawn.
        val report = items[index]
        GrowthTimelineItem(
            report = report,
            planting = planting,
            client = client,
            isLatest = index == 0,
            onVideo = remember { JournalDetailPlayingHandler(playing) },
        )
    }
}
