/*
 * Serializable wrapper holding a list of PartUrl under the key "part_urls".
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class PartUrls(val part_urls: List<PartUrl>)
