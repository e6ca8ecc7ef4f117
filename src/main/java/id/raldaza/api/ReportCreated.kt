/*
 * Serializable payload with the created Report and optional photo upload URLs, which default to
 * null or empty when absent.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportCreated(
    val data: Report,
    val photo_upload_url: String? = null,
    val photo_upload_urls: List<PhotoUploadUrl> = emptyList(),
)
