package id.raldaza.plantings

import id.raldaza.api.Planting
import id.raldaza.db.LocalDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * `PlantingCache` backed by `LocalDatabase`. The list is stored per owner id as a JSON blob;
 * today's report is written with its notes cleared.
 */
class SqlPlantingCache(private val database: LocalDatabase) : PlantingCache {
    /**
     * Keys in a stored blob that Planting does not declare are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun read(ownerId: Long): List<Planting>? = withContext(Dispatchers.Default) {
        // No row for the owner returns null, while a stored empty list decodes to an empty list.
        database.database.raldazaQueries.readPlantings(ownerId).executeAsOneOrNull()
            ?.let { json.decodeFromString(ListSerializer(Planting.serializer()), it) }
    }

    override suspend fun write(ownerId: Long, plantings: List<Planting>): Unit = withContext(Dispatchers.Default) {
        // Notes on today's report are cleared before storing, so plantings read back from here
        // always have null report notes.
        val stored = plantings.map { planting ->
            planting.copy(today_report = planting.today_report?.copy(farmer_note = null))
        }
        database.database.raldazaQueries.writePlantings(ownerId, json.encodeToString(ListSerializer(Planting.serializer()), stored))
    }
}
