/*
 * Holds a stored private file's path and its size in bytes.
 */
package id.raldaza.capture

data class PrivateFile(val path: String, val sizeBytes: Long)
