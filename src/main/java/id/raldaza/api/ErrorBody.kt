package id.raldaza.api

import kotlinx.serialization.Serializable

/** Error body: `{ message, errors: { field: [..] } }`. */
@Serializable
data class ErrorBody(
    val message: String,
    val errors: Map<String, List<String>> = emptyMap(),
)
