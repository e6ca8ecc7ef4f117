/*
 * Describes a recorded video; CapturePolicy.validate puts a rule on each field.
 */
package id.raldaza.capture

data class CapturedVideo(
  val ownerId: Long,
  val path: String,
  val recordedAt: String,
  val durationSeconds: Int,
  val width: Int,
  val height: Int,
  val thumbnailPaths: List<String>,
)
