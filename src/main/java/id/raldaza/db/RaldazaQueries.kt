/*
 * Runs the SQL for planting_cache, report_jobs and capture_config through one driver. Reads return
 * Query objects that run their SELECT only when executed and register listeners on their table.
 * Each write runs its statement, then notifies that table so listening queries re-run. Jobs are
 * keyed by owner and uuid and carry a lease (lease_id, lease_until) and a generation: claimLease
 * takes a free or expired lease, activeLease and writeLeasedJob check it, and releaseLease clears
 * it. Statements that switch between IS and = for a nullable lease id build their SQL on each call
 * and pass no cache identifier.
 */
package id.raldaza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RaldazaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields the payload of each planting_cache row for the owner; the mapper asserts non-null, so a
   * NULL payload throws while reading.
   */
  public fun readPlantings(owner_id: Long): Query<String> = ReadPlantingsQuery(owner_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun readJob(owner_id: Long, uuid: String): Query<String> = ReadJobQuery(owner_id, uuid) { cursor
      ->
    cursor.getString(0)!!
  }

  /**
   * Returns all of the owner's job payloads ordered by scheduled_date, then uuid; dates are text,
   * so they sort by string comparison.
   */
  public fun jobsForOwner(owner_id: Long): Query<String> = JobsForOwnerQuery(owner_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Gives at most one payload: among jobs with this owner, planting and date, the one with the
   * highest rowid. An upsert that updates in place keeps its old rowid.
   */
  public fun jobForDay(
    owner_id: Long,
    planting_id: Long,
    scheduled_date: String,
  ): Query<String> = JobForDayQuery(owner_id, planting_id, scheduled_date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the job's generation only while the given lease is held and unexpired. Example: with a
   * stored lease_until of 200, passing 150 yields a row, and passing 200 yields none.
   */
  public fun activeLease(
    owner_id: Long,
    uuid: String,
    lease_id: String?,
    lease_until: Long,
  ): Query<Long> = ActiveLeaseQuery(owner_id, uuid, lease_id, lease_until) { cursor ->
    cursor.getLong(0)!!
  }

  public fun readCaptureConfig(owner_id: Long): Query<String> = ReadCaptureConfigQuery(owner_id) { cursor
      ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE deletes and rewrites a row that conflicts on a unique key instead of
   * failing. A null owner_id is bound as SQL NULL.
   */
  public fun writePlantings(owner_id: Long?, payload: String): QueryResult<Long> {
    val result = driver.execute(-2135241284, """
        |INSERT OR REPLACE INTO planting_cache(owner_id, payload) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindLong(0, owner_id)
          bindString(1, payload)
        }
    // Notifying after the write makes every query listening on planting_cache re-run.
    notifyQueries(-2135241284) { emit ->
      emit("planting_cache")
    }
    return result
  }

  /**
   * Sets only these five columns, so generation and the lease columns take the table defaults. A
   * row that already exists for (owner_id, uuid) makes this insert fail instead of updating it,
   * unlike upsertJob.
   */
  public fun insertJob(
    owner_id: Long,
    uuid: String,
    planting_id: Long,
    scheduled_date: String,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1657587259, """
        |INSERT INTO report_jobs(owner_id, uuid, planting_id, scheduled_date, payload) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindLong(0, owner_id)
          bindString(1, uuid)
          bindLong(2, planting_id)
          bindString(3, scheduled_date)
          bindString(4, payload)
        }
    notifyQueries(-1657587259) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Takes the lease only if the job has none (lease_id IS NULL) or the stored lease_until is at or
   * below lease_until_. The result's affected-row count tells the caller whether it won. Example:
   * a stored lease_until of 100 checked with 150 claims and gives 1; a live lease checked with 90
   * gives 0, as does a missing job.
   */
  public fun claimLease(
    lease_id: String?,
    lease_until: Long,
    owner_id: Long,
    uuid: String,
    lease_until_: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1576637411, """
        |UPDATE report_jobs SET lease_id = ?, lease_until = ?
        |WHERE owner_id = ? AND uuid = ? AND (lease_id IS NULL OR lease_until <= ?)
        """.trimMargin(), 5) {
          bindString(0, lease_id)
          bindLong(1, lease_until)
          bindLong(2, owner_id)
          bindString(3, uuid)
          bindLong(4, lease_until_)
        }
    notifyQueries(-1576637411) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Clears the lease only when owner, uuid, generation and lease_id all match, so a caller with a
   * stale generation or a lease taken over by someone else changes nothing. Resetting lease_until
   * to 0 makes the row claimable at once.
   */
  public fun releaseLease(
    owner_id: Long,
    uuid: String,
    generation: Long,
    lease_id: String?,
  ): QueryResult<Long> {
    // The SQL text depends on lease_id, so no cache identifier is passed. For null it uses IS,
    // because a comparison with = NULL never matches a row.
    val result = driver.execute(null, """
        |UPDATE report_jobs SET lease_id = NULL, lease_until = 0
        |WHERE owner_id = ? AND uuid = ? AND generation = ? AND lease_id ${ if (lease_id == null) "IS" else "=" } ?
        """.trimMargin(), 4) {
          bindLong(0, owner_id)
          bindString(1, uuid)
          bindLong(2, generation)
          bindString(3, lease_id)
        }
    notifyQueries(-122656910) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Writes a new generation, payload and lease expiry only while the caller still holds a live
   * lease on the expected generation. generation_ is the generation to match, and the stored
   * lease_until must exceed lease_until_. The WHERE clause sees the old row values. Example:
   * expecting 3 and writing 4 with a lease_until_ of 300 against a stored lease_until of 500
   * succeeds; if another writer already set generation 4, the count is 0.
   */
  public fun writeLeasedJob(
    generation: Long,
    payload: String,
    lease_until: Long,
    owner_id: Long,
    uuid: String,
    generation_: Long,
    lease_id: String?,
    lease_until_: Long,
  ): QueryResult<Long> {
    val result = driver.execute(null, """
        |UPDATE report_jobs SET generation = ?, payload = ?, lease_until = ?
        |WHERE owner_id = ? AND uuid = ? AND generation = ? AND lease_id ${ if (lease_id == null) "IS" else "=" } ? AND lease_until > ?
        """.trimMargin(), 8) {
          bindLong(0, generation)
          bindString(1, payload)
          bindLong(2, lease_until)
          bindLong(3, owner_id)
          bindString(4, uuid)
          bindLong(5, generation_)
          bindString(6, lease_id)
          bindLong(7, lease_until_)
        }
    notifyQueries(1613948435) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Inserts the job or, when (owner_id, uuid) exists, rewrites its planting, date, generation and
   * payload; the lease columns of an existing row stay as they are.
   */
  public fun upsertJob(
    owner_id: Long,
    uuid: String,
    planting_id: Long,
    scheduled_date: String,
    generation: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1206617290, """
        |INSERT INTO report_jobs(owner_id, uuid, planting_id, scheduled_date, generation, payload) VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(owner_id, uuid) DO UPDATE SET planting_id = excluded.planting_id, scheduled_date = excluded.scheduled_date, generation = excluded.generation, payload = excluded.payload
        """.trimMargin(), 6) {
          bindLong(0, owner_id)
          bindString(1, uuid)
          bindLong(2, planting_id)
          bindString(3, scheduled_date)
          bindLong(4, generation)
          bindString(5, payload)
        }
    notifyQueries(-1206617290) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Deletes the job whatever its lease state; a missing row gives a count of 0.
   */
  public fun deleteJob(owner_id: Long, uuid: String): QueryResult<Long> {
    val result = driver.execute(1530771127, """DELETE FROM report_jobs WHERE owner_id = ? AND uuid = ?""", 2) {
          bindLong(0, owner_id)
          bindString(1, uuid)
        }
    notifyQueries(1530771127) { emit ->
      emit("report_jobs")
    }
    return result
  }

  /**
   * Uses the same replace-on-conflict write as writePlantings, but on capture_config, and notifies
   * listeners on that table.
   */
  public fun writeCaptureConfig(owner_id: Long?, payload: String): QueryResult<Long> {
    val result = driver.execute(173991464, """INSERT OR REPLACE INTO capture_config(owner_id,payload) VALUES (?,?)""", 2) {
          bindLong(0, owner_id)
          bindString(1, payload)
        }
    notifyQueries(173991464) { emit ->
      emit("capture_config")
    }
    return result
  }

  /**
   * Listens on planting_cache, so every writePlantings call marks this query for re-execution.
   */
  private inner class ReadPlantingsQuery<out T : Any>(
    public val owner_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("planting_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("planting_cache", listener = listener)
    }

    /**
     * owner_id is bound on each execution, so every run reads the table's current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2060359623, """SELECT payload FROM planting_cache WHERE owner_id = ?""",
        mapper, 1) {
      bindLong(0, owner_id)
    }

    override fun toString(): String = "Raldaza.sq:readPlantings"
  }

  /**
   * Listens on the whole report_jobs table, so any job insert, lease change or delete re-fires it,
   * not only changes to this uuid.
   */
  private inner class ReadJobQuery<out T : Any>(
    public val owner_id: Long,
    public val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("report_jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("report_jobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(122635784, """SELECT payload FROM report_jobs WHERE owner_id = ? AND uuid = ?""",
        mapper, 2) {
      bindLong(0, owner_id)
      bindString(1, uuid)
    }

    override fun toString(): String = "Raldaza.sq:readJob"
  }

  /**
   * Shares the report_jobs listener with the other job queries; every job write re-runs the full
   * owner list.
   */
  private inner class JobsForOwnerQuery<out T : Any>(
    public val owner_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("report_jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("report_jobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1794824895, """SELECT payload FROM report_jobs WHERE owner_id = ? ORDER BY scheduled_date, uuid""",
        mapper, 1) {
      bindLong(0, owner_id)
    }

    override fun toString(): String = "Raldaza.sq:jobsForOwner"
  }

  /**
   * Binds three values each run; the result is either a single row or none, because of LIMIT 1.
   */
  private inner class JobForDayQuery<out T : Any>(
    public val owner_id: Long,
    public val planting_id: Long,
    public val scheduled_date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("report_jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("report_jobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-520264783, """SELECT payload FROM report_jobs WHERE owner_id = ? AND planting_id = ? AND scheduled_date = ? ORDER BY rowid DESC LIMIT 1""",
        mapper, 3) {
      bindLong(0, owner_id)
      bindLong(1, planting_id)
      bindString(2, scheduled_date)
    }

    override fun toString(): String = "Raldaza.sq:jobForDay"
  }

  /**
   * lease_id is fixed when the query is built, so each execution picks the same IS or = form. The
   * SQL string is rebuilt on every run and is not cached.
   */
  private inner class ActiveLeaseQuery<out T : Any>(
    public val owner_id: Long,
    public val uuid: String,
    public val lease_id: String?,
    public val lease_until: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("report_jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("report_jobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT generation FROM report_jobs WHERE owner_id = ? AND uuid = ? AND lease_id ${ if (lease_id == null) "IS" else "=" } ? AND lease_until > ?""",
        mapper, 4) {
      bindLong(0, owner_id)
      bindString(1, uuid)
      bindString(2, lease_id)
      bindLong(3, lease_until)
    }

    override fun toString(): String = "Raldaza.sq:activeLease"
  }

  /**
   * Listens on capture_config, so writeCaptureConfig notifications trigger a re-read of the
   * owner's payload.
   */
  private inner class ReadCaptureConfigQuery<out T : Any>(
    public val owner_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("capture_config", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("capture_config", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-501697869, """SELECT payload FROM capture_config WHERE owner_id = ?""",
        mapper, 1) {
      bindLong(0, owner_id)
    }

    override fun toString(): String = "Raldaza.sq:readCaptureConfig"
  }
}
