/*
 * Defines the database schema at version 4 and builds database instances over a given SqlDriver.
 * create() makes all three tables at once for a new database. migrate() lifts an existing database
 * through numbered steps and pauses after chosen versions to run caller callbacks. The queries
 * object and the transaction support share one driver.
 */
package id.raldaza.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import id.raldaza.db.RaldazaDatabase
import id.raldaza.db.RaldazaQueries
import kotlin.reflect.KClass

internal class RaldazaDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), RaldazaDatabase {
  /**
   * Built on the same driver passed to TransacterImpl, so its statements use the connection that
   * this database's transactions use.
   */
  public override val raldazaQueries: RaldazaQueries = RaldazaQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the version the last migrateInternal step reaches; step 3 raises a database to 4.
    public override val version: Long
      get() = 4

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE planting_cache (
          |    owner_id INTEGER NOT NULL PRIMARY KEY CHECK (owner_id > 0),
          |    payload TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Has no UNIQUE on (owner_id, planting_id, scheduled_date), matching the table that step 3
      // of migrateInternal leaves behind.
      driver.execute(null, """
          |CREATE TABLE report_jobs (
          |    owner_id INTEGER NOT NULL CHECK (owner_id > 0),
          |    uuid TEXT NOT NULL,
          |    planting_id INTEGER NOT NULL CHECK (planting_id > 0),
          |    scheduled_date TEXT NOT NULL,
          |    generation INTEGER NOT NULL DEFAULT 0,
          |    lease_id TEXT,
          |    lease_until INTEGER NOT NULL DEFAULT 0,
          |    payload TEXT NOT NULL,
          |    PRIMARY KEY (owner_id, uuid)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE capture_config (
          |    owner_id INTEGER NOT NULL PRIMARY KEY CHECK (owner_id > 0),
          |    payload TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // A step runs only when the range crosses its boundary. For oldVersion 2 and newVersion 4,
      // step 1 is skipped and steps 2 and 3 run.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE report_jobs (
            |    owner_id INTEGER NOT NULL CHECK (owner_id > 0),
            |    uuid TEXT NOT NULL,
            |    planting_id INTEGER NOT NULL CHECK (planting_id > 0),
            |    scheduled_date TEXT NOT NULL,
            |    generation INTEGER NOT NULL DEFAULT 0,
            |    lease_id TEXT,
            |    lease_until INTEGER NOT NULL DEFAULT 0,
            |    payload TEXT NOT NULL,
            |    PRIMARY KEY (owner_id, uuid),
            |    UNIQUE (owner_id, planting_id, scheduled_date)
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE capture_config (
            |    owner_id INTEGER NOT NULL PRIMARY KEY CHECK (owner_id > 0),
            |    payload TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // Rebuilds report_jobs without the UNIQUE constraint from step 1: create a new table, copy
        // every row, drop the old table, then rename the copy.
        driver.execute(null, """
            |CREATE TABLE journal_report_jobs (
            |    owner_id INTEGER NOT NULL CHECK (owner_id > 0),
            |    uuid TEXT NOT NULL,
            |    planting_id INTEGER NOT NULL CHECK (planting_id > 0),
            |    scheduled_date TEXT NOT NULL,
            |    generation INTEGER NOT NULL DEFAULT 0,
            |    lease_id TEXT,
            |    lease_until INTEGER NOT NULL DEFAULT 0,
            |    payload TEXT NOT NULL,
            |    PRIMARY KEY (owner_id, uuid)
            |)
            """.trimMargin(), 0)
        // Named column lists copy generation and lease values as stored instead of letting the
        // column defaults fill them.
        driver.execute(null, """
            |INSERT INTO journal_report_jobs(owner_id, uuid, planting_id, scheduled_date, generation, lease_id, lease_until, payload)
            |SELECT owner_id, uuid, planting_id, scheduled_date, generation, lease_id, lease_until, payload FROM report_jobs
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE report_jobs", 0)
        // The rename comes only after the drop, since report_jobs would otherwise still hold the
        // name.
        driver.execute(null, "ALTER TABLE journal_report_jobs RENAME TO report_jobs", 0)
      }
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Keeps callbacks whose afterVersion lies in [oldVersion, newVersion) and sorts them in
      // ascending order; all other callbacks are ignored.
      val callbacks = callbacks.filter {
          it.afterVersion >= oldVersion && it.afterVersion < newVersion
        }
          .sortedBy { it.afterVersion }
      callbacks.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps past the last callback, or all of them when no callback matched.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}

public val KClass<RaldazaDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RaldazaDatabaseImpl.Schema

/**
 * Each call wraps the driver in a new instance.
 */
public fun KClass<RaldazaDatabase>.newInstance(driver: SqlDriver): RaldazaDatabase =
    RaldazaDatabaseImpl(driver)
