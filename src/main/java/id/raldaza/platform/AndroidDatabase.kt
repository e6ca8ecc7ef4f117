package id.raldaza.platform

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import id.raldaza.db.LocalDatabase
import id.raldaza.db.RaldazaDatabase

/** The app's SQLite database, opened (and created or migrated to the schema's version) on first use. */
fun Context.androidDatabase(): LocalDatabase =
    LocalDatabase { AndroidSqliteDriver(RaldazaDatabase.Schema, this, "raldaza.db") }
