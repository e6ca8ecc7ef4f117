/*
 * Checks the app's SQLite database, opened through androidDatabase under Robolectric, in two
 * cases: created from nothing, and upgraded from a version 1 file built by hand. Both cases end in
 * assertVersion4, which writes two jobs and a capture config for owner 7 and reads them back.
 */
package id.raldaza.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import id.raldaza.platform.androidDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Version 4 keeps two jobs for the same planting and day (journal reports). */
    private fun assertVersion4(database: LocalDatabase) {
        val queries = database.database.raldazaQueries
        // Same owner 7, planting 3 and day, but different uuids a and b. Both rows must survive,
        // so two payloads are expected.
        queries.insertJob(7, "a", 3, "2026-12-16", "{}")
        queries.insertJob(7, "b", 3, "2026-12-16", "{}")
        queries.writeCaptureConfig(7, "{\"video_max_seconds\":30}")
        assertEquals(listOf("{}", "{}"), queries.jobsForOwner(7).executeAsList())
        assertEquals("{\"video_max_seconds\":30}", queries.readCaptureConfig(7).executeAsOne())
    }

    @Test
    fun freshDatabaseIsCreatedAtVersion4() {
        val database = context.androidDatabase()
        assertVersion4(database)
        database.close()
        // Reopens the file directly to read SQLite's user version after close; flags 0 opens it
        // read-write.
        assertEquals(4, SQLiteDatabase.openDatabase(context.getDatabasePath("raldaza.db").path, null, 0).version)
    }

    @Test
    fun version1DatabaseIsMigratedKeepingTheCache() {
        // The version 1 file holds only planting_cache with one row for owner 7. Opening it
        // through androidDatabase must bring it to version 4 and keep that row.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("raldaza.db"), null).use {
            it.execSQL("CREATE TABLE planting_cache (owner_id INTEGER NOT NULL PRIMARY KEY CHECK (owner_id > 0), payload TEXT NOT NULL)")
            it.execSQL("INSERT INTO planting_cache VALUES (7, '[]')")
            it.version = 1
        }
        val database = context.androidDatabase()
        assertEquals("[]", database.database.raldazaQueries.readPlantings(7).executeAsOne())
        assertVersion4(database)
    }
}
