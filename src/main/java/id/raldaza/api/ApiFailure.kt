/*
 * Exception for a failed API call, carrying an optional status, field errors and a retry hint.
 */
package id.raldaza.api

class ApiFailure(
    val status: Int?,
    override val message: String,
    val fields: Map<String, List<String>> = emptyMap(),
    val retryAfterSeconds: Long? = null,
    val storageCode: String? = null,
    val teamDisabled: Boolean = false,
) : Exception(message)
