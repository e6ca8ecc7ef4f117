/*
 * Declares the database entry point, which exposes the query set and transactions. Its companion
 * gets the schema and builds an instance from a driver through the schema and newInstance
 * extensions on the interface's class.
 */
package id.raldaza.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import id.raldaza.db.shared.newInstance
import id.raldaza.db.shared.schema

public interface RaldazaDatabase : Transacter {
  public val raldazaQueries: RaldazaQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = RaldazaDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): RaldazaDatabase =
        RaldazaDatabase::class.newInstance(driver)
  }
}
