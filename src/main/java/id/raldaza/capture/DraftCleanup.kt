/*
 * Waits for the scope's job to complete, then discards each draft file still in the set.
 */
package id.raldaza.capture

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun cleanUpDrafts(
    scope: CoroutineScope,
    drafts: ConcurrentHashMap.KeySetView<File, Boolean>
) {
    // If the context has no Job, nothing is awaited.
    scope.coroutineContext[Job]?.join()
    // Iterates a copy, since discardDraft is also handed the live set.
    drafts.toList().forEach { discardDraft(it, drafts) }
}
