package id.raldaza.api

import kotlinx.serialization.Serializable

/** The API wraps resources in a `data` envelope. */
@Serializable
data class DataResponse<T>(val data: T)
