package id.raldaza.api

import kotlinx.serialization.Serializable

/** Kebijakan pembaruan aplikasi. */
@Serializable
data class AppVersionPolicy(
    val latest_version_code: Int,
    val latest_version_name: String,
    val min_version_code: Int,
    val download_url: String,
)
