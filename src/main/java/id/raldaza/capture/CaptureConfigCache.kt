/*
 * Keeps one capture config per owner as JSON text in the local database, doing all work on
 * Dispatchers.Default. save checks the config against CapturePolicy before encoding it, and load
 * decodes the row and applies the same check again, returning null when no row exists.
 */
package id.raldaza.capture

import app.cash.sqldelight.db.QueryResult
import id.raldaza.api.AppConfig
import id.raldaza.db.LocalDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

// Stores the capture config per owner in LocalDatabase.
// Corrupt or invalid rows are treated as cache misses.
class CaptureConfigCache(private val database: LocalDatabase) {
  /**
   * Unknown keys are ignored, so rows with extra fields still decode.
   */
  private val json = Json { ignoreUnknownKeys = true }

  suspend fun load(ownerId: Long): AppConfig? = withContext(Dispatchers.Default) {
    // Non-positive ids throw instead of reading as a miss.
    require(ownerId > 0)
    database.database.raldazaQueries.readCaptureConfig(ownerId).executeAsOneOrNull()?.let {
      try {
        json.decodeFromString(AppConfig.serializer(), it).takeIf(CapturePolicy::valid)
      } catch (e: SerializationException) {
        null
      }
    }
  }

  suspend fun save(ownerId: Long, config: AppConfig): QueryResult<Long> = withContext(Dispatchers.Default) {
    require(ownerId > 0 && CapturePolicy.valid(config))
    database.database.raldazaQueries.writeCaptureConfig(
      ownerId,
      json.encodeToString(AppConfig.serializer(), config),
    )
  }
}
