/*
 * Serializable farmer payload; both password fields may be omitted and then decode as null.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class FarmerBody(val name: String, val phone: String,
                      val password: String? = null, val password_confirmation: String? = null)
