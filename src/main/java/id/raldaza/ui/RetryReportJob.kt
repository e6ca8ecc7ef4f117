package id.raldaza.ui

import id.raldaza.queue.ReportQueue

/**
 * Mencoba ulang satu pekerjaan lapor milik sesi bernomor [owner]. Diam bila [queue] atau [owner]
 * null.
 */
internal suspend fun retryReportJob(
    queue: ReportQueue?,
    owner: Long?,
    uuid: String,
) {
    // A missing queue or owner makes this a silent no-op, and no error is shown.
    if (queue == null) return
    val sessionOwner = owner ?: return
    queue.retry(sessionOwner, uuid)
}
