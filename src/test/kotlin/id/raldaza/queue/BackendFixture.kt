/*
 * Builds a signed-in backend for queue and planting tests. It starts BackendServer, registers a
 * customer through the api, stores that login in a MemorySessionStore, restores a
 * SessionController from it, and saves one field. Property initializers run in declaration order,
 * so login exists before store, session and field. planting can then create plantings on that
 * field for the owner. stop closes the client before the server.
 */
package id.raldaza.queue

import id.raldaza.api.FieldBody
import id.raldaza.api.LoginSession
import id.raldaza.api.Planting
import id.raldaza.api.PlantingBody
import id.raldaza.api.RaldazaApi
import id.raldaza.api.RegisterBody
import id.raldaza.api.platformEngine
import id.raldaza.session.SessionController
import id.raldaza.session.SessionStore
import java.time.LocalDate
import java.time.ZoneId
import stubs.BackendServer

/** The replacement server with one customer who reports on its own plantings, signed in. */
class BackendFixture {
    val server = BackendServer().apply { start() }
    val api = RaldazaApi(server.apiUrl, platformEngine(), allowInsecure = true)
    /**
     * runBlocking, because property initializers cannot suspend.
     */
    val login: LoginSession = kotlinx.coroutines.runBlocking {
        api.register(RegisterBody("Sari", "081234567890", "rahasia123", "rahasia123", "test"))
    }
    val store = MemorySessionStore(login)
    /**
     * restore reads the stored login, so the session starts signed in without a second register
     * call.
     */
    val session = SessionController(api, store).apply { kotlinx.coroutines.runBlocking { restore() } }
    val owner get() = login.user.id
    private val field = kotlinx.coroutines.runBlocking { api.saveField(login.token, FieldBody("Lahan", "32.01.01.1001", -6.5, 106.8)) }

    /**
     * The start date is today in Asia/Jakarta. After saving, the planting is fetched again by id
     * so callers get the server's full Planting rather than the save reply.
     */
    suspend fun planting(journal: Boolean = false): Planting = api.savePlanting(
        login.token,
        PlantingBody(owner, field.id, 1, "organic", LocalDate.now(ZoneId.of("Asia/Jakarta")).toString(), journal = journal),
    ).let { api.planting(login.token, it.id) }

    fun stop() { api.close(); server.stop() }
}

/** A session store kept in memory, for tests that don't need the device's. */
class MemorySessionStore(var stored: LoginSession? = null) : SessionStore {
    /**
     * stored is a public var, so a test can seed it through the constructor or inspect it
     * afterwards.
     */
    override suspend fun read() = stored
    override suspend fun write(session: LoginSession?) { stored = session }
    override suspend fun clear() { stored = null }
}
