/*
 * Passes each thumbnail path from an attempt to discardDraft, in order; an empty list does
 * nothing.
 */
package id.raldaza.capture

import java.io.File

internal suspend fun discardThumbnailAttempt(attempt: List<String>, drafts: MutableSet<File>) {
    attempt.forEach { discardDraft(File(it), drafts) }
}
