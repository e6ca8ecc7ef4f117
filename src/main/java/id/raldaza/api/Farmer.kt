/*
 * Serializable farmer record; a missing role or team_enabled decodes to its default.
 */
package id.raldaza.api

import kotlinx.serialization.Serializable

@Serializable
data class Farmer(val id: Long, val name: String, val phone: String,
                  val role: String = "farmer", val team_enabled: Boolean = false)
