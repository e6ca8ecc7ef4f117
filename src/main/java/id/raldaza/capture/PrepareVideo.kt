package id.raldaza.capture

import id.raldaza.api.AppConfig
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * If thumbnails throws, attempt keeps its previous value; otherwise it is replaced, not appended
 * to.
 */
internal suspend fun prepareClip(
    reviewingClip: CapturedVideo,
    settings: AppConfig,
    drafts: MutableSet<File>,
    attempt: Ref.ObjectRef<List<String>>
): CapturedVideo {
    val prepared = thumbnails(reviewingClip, settings.thumbnail_min, drafts)
    // Remember the generated thumbnails so a failed save can discard them
    attempt.element = prepared.thumbnailPaths
    return prepared
}
