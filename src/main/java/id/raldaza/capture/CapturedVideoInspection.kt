/*
 * Forwards a captured file, owner and timestamp to inspectVideo, passing only the config's
 * video_max_seconds.
 */
package id.raldaza.capture

import id.raldaza.api.AppConfig

import java.io.File

internal fun inspectCapturedVideo(
    file: File,
    owner: Long,
    timestamp: String,
    config: AppConfig
): CapturedVideo = inspectVideo(
    file,
    owner,
    timestamp,
    config.video_max_seconds
)
