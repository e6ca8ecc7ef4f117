/*
 * Hands the prepared video's file path to discardDraft along with the shared drafts set.
 */
package id.raldaza.capture

import java.io.File

internal suspend fun discardPreparedVideo(prepared: CapturedVideo, drafts: MutableSet<File>) {
    discardDraft(File(prepared.path), drafts)
}
