/*
 * Stores and reads back planting lists keyed by owner id.
 */
package id.raldaza.plantings

import id.raldaza.api.Planting

interface PlantingCache {
    suspend fun read(ownerId: Long): List<Planting>?
    suspend fun write(ownerId: Long, plantings: List<Planting>)
}
