/*
 * Range rules for capture configs, used to decide whether recording is offered and to check a
 * captured video. valid underlies canRecord, validate and the config cache.
 */
package id.raldaza.capture

import id.raldaza.api.AppConfig
import id.raldaza.api.Planting
import id.raldaza.plantings.ReportPresentation
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import kotlin.time.Instant

object CapturePolicy {
  // A missing or out-of-range config is rejected.
  fun valid(config: AppConfig?): Boolean =
    config != null &&
      config.video_max_seconds in 1..300 &&
      config.thumbnail_min in 3..5 &&
      config.thumbnail_max in config.thumbnail_min..5 &&
      config.photo_max_bytes in 1L..(10L * 1024 * 1024)

  /**
   * Once the config is valid, recording is allowed when the presentation permits video, or when
   * the planting can report and already has a Draft job with its id.
   */
  fun canRecord(planting: Planting, jobs: List<QueueJob>, config: AppConfig?) =
    valid(config) &&
      (ReportPresentation.resolve(planting, jobs).canRecordVideo ||
        planting.can_report && jobs.any { it.stage == QueueStage.Draft && it.plantingId == planting.id })

  fun validate(video: CapturedVideo, config: AppConfig) {
    require(valid(config))
    require(video.ownerId > 0 && video.path.isNotBlank())
    require(video.durationSeconds in 1..config.video_max_seconds)
    // The short side must be exactly 480 and the long side at most 854, so 854x480 and 480x854
    // pass but 640x640 fails.
    require(minOf(video.width, video.height) == 480 && maxOf(video.width, video.height) <= 854)
    require(
      video.thumbnailPaths.size in config.thumbnail_min..config.thumbnail_max &&
        video.thumbnailPaths.none(String::isBlank) &&
        video.thumbnailPaths.distinct().size == video.thumbnailPaths.size,
    )
    // Throws if recordedAt is not a valid instant.
    Instant.parse(video.recordedAt)
  }
}
