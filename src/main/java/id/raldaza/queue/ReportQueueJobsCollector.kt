/*
 * Adapts a collector of QueueJob lists to accept lists of JSON strings, decoding each string with
 * the queue's Json before emitting downstream.
 */
package id.raldaza.queue

import kotlinx.coroutines.flow.FlowCollector

internal class ReportQueueJobsCollector(
    private val collector: FlowCollector<List<QueueJob>>,
    private val queue: ReportQueue,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.map { queue.json.decodeFromString<QueueJob>(it) })
    }
}
