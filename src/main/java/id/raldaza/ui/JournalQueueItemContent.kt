/*
 * Renders one queued journal job as a card body with its notes, a status line, an optional
 * progress bar and error text, and a retry button for failed jobs. Retry hands the job's uuid back
 * to the caller.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.ui.theme.RaldazaSpacing

@Composable
internal fun JournalQueueItemContent(
    job: QueueJob,
    onRetry: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(RaldazaSpacing.gutter),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
    ) {
        // Null notes fall back to a fixed label.
        Text(job.notes ?: "Catatan dengan media")
        // Any stage other than Failed shows the waiting-for-sync text.
        Text(
            if (job.stage == QueueStage.Failed) "Belum terkirim. File tetap tersimpan." else "Menunggu sinkronisasi",
            style = MaterialTheme.typography.bodySmall,
        )
        // Progress is a percentage, so 50 becomes 0.5 for the indicator, and null hides the bar.
        job.progressPercent?.let { progress ->
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        job.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Retry is offered only for failed jobs that are also marked retryable.
        if (job.stage == QueueStage.Failed && job.retryable) {
            TextButton(onClick = { onRetry(job.uuid) }) { Text("Coba kirim ulang") }
        }
    }
}
