/*
 * Draws one queue-job row of a lazy list as a full-width outlined card on the palette surface
 * colour. The job's content and the retry callback are passed to JournalQueueItemContent.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import id.raldaza.queue.QueueJob
import id.raldaza.ui.theme.RaldazaPalette

class JournalJobItemContent(
    private val items: List<QueueJob>,
    private val onRetry: (String) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index past the end of `items` throws here.
        val job = items[index]
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = RaldazaPalette.surface),
        ) {
            JournalQueueItemContent(
                job = job,
                onRetry = onRetry,
            )
        }
    }
}
