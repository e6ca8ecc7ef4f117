package id.raldaza.capture

import java.io.File
import java.util.UUID

/**
 * A new, not yet written file for a capture under [root]/captures/[owner], where the private media
 * store imports from. It is registered in [drafts], so it is discarded unless it is queued.
 */
internal fun nextDraftFile(root: File, owner: Long, drafts: MutableSet<File>, ext: String): File {
    val dir = File(root, "captures/$owner").absoluteFile.apply { check(isDirectory || mkdirs()) }
    return File(dir, "${UUID.randomUUID()}.$ext").also { drafts += it }
}

/** Deletes a draft file still held in [drafts] and forgets it; a file not held is left alone. */
internal fun discardDraft(file: File, drafts: MutableSet<File>) {
    if (drafts.remove(file)) file.delete()
}
