/*
 * Holds a photo's owner, file path and capture time as plain values.
 */
package id.raldaza.capture

data class CapturedPhoto(
  val ownerId: Long,
  val path: String,
  val takenAt: String,
)
