/*
 * Exposes a flow of JSON string lists as a flow of QueueJob lists; every collect subscribes
 * upstream through ReportQueueJobsCollector, which decodes each element.
 */
package id.raldaza.queue

import kotlinx.coroutines.flow.FlowCollector

private class ReportQueueJobsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<String>>,
    private val queue: ReportQueue,
) : kotlinx.coroutines.flow.Flow<List<QueueJob>> {
    override suspend fun collect(collector: FlowCollector<List<QueueJob>>) {
        upstream.collect(ReportQueueJobsCollector(collector, queue))
    }
}
