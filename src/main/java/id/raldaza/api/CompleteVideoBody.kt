/*
 * Wraps a list of VideoPart values in one kotlinx-serializable object under the key parts.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class CompleteVideoBody(val parts: List<VideoPart>)
