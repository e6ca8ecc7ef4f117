package id.raldaza.session

import id.raldaza.api.LoginSession

/** Persists the current login session. */
interface SessionStore {
    /**
     * A null result means that no session is stored.
     */
    suspend fun read(): LoginSession?
    suspend fun write(session: LoginSession?)
    suspend fun clear()
}
