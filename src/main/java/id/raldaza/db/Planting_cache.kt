/*
 * Holds one planting_cache row: a text payload keyed by a positive owner id.
 */
package id.raldaza.db

data class Planting_cache(
    val owner_id: Long,
    val payload: String,
)
