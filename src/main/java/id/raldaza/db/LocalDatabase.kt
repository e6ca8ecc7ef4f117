/*
 * Defers creating the SQL driver and the database until first use, and closes the driver only if
 * it was ever created.
 */
package id.raldaza.db

import app.cash.sqldelight.db.SqlDriver

class LocalDatabase(factory: () -> SqlDriver) {
    private val driver = lazy(factory)

    val database: RaldazaDatabase by lazy { RaldazaDatabase(driver.value) }

    fun close() { if (driver.isInitialized()) driver.value.close() }
}
