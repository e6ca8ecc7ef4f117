package id.raldaza.capture

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Reads the recorded clip's duration, size and sound. A clip shorter than a second, longer than
 * [maxSeconds], not 480p or without an audio track throws.
 */
internal fun inspectVideo(file: File, owner: Long, timestamp: String, maxSeconds: Int): CapturedVideo {
    require(file.isFile && file.length() > 0)
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        fun number(key: Int) = requireNotNull(retriever.extractMetadata(key)).toLong()
        val seconds = (number(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000).toInt()
        val width = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val height = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        require(seconds in 1..maxSeconds)
        require(minOf(width, height) == 480 && maxOf(width, height) <= 854)
        require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
        return CapturedVideo(owner, file.absolutePath, timestamp, seconds, width, height, emptyList())
    } finally {
        retriever.release()
    }
}

/**
 * Takes [count] frames spread evenly over the clip as JPEG files beside it, each registered in
 * [drafts], and returns the clip with their paths.
 */
internal fun thumbnails(clip: CapturedVideo, count: Int, drafts: MutableSet<File>): CapturedVideo {
    val source = File(clip.path)
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(source.absolutePath)
        val paths = (1..count).map { index ->
            val atMicros = clip.durationSeconds * 1_000_000L * index / (count + 1)
            val frame = requireNotNull(retriever.getFrameAtTime(atMicros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC))
            val file = File(source.parentFile, "${source.nameWithoutExtension}-thumb-$index.jpg").also { drafts += it }
            file.outputStream().use { check(frame.compress(Bitmap.CompressFormat.JPEG, 80, it)) }
            file.absolutePath
        }
        return clip.copy(thumbnailPaths = paths)
    } finally {
        retriever.release()
    }
}
