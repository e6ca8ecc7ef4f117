/*
 * Persists the signed-in session as one JSON string in private shared preferences, read and
 * written on the IO dispatcher; clearing writes null.
 */
package id.raldaza.platform

import android.content.Context
import id.raldaza.api.LoginSession
import id.raldaza.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Keeps the signed-in session in the app's private preferences, so a restart restores it. */
class AndroidSessionStore(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    override suspend fun read(): LoginSession? = withContext(Dispatchers.IO) {
        // A missing key gives null; stored text that is not a valid session JSON makes
        // decodeFromString throw.
        preferences.getString(KEY, null)?.let { Json.decodeFromString<LoginSession>(it) }
    }

    override suspend fun write(session: LoginSession?) = withContext(Dispatchers.IO) {
        // A null session puts null, which removes the key; commit writes synchronously, and check
        // throws if it reports failure.
        check(preferences.edit().putString(KEY, session?.let { Json.encodeToString(it) }).commit())
    }

    override suspend fun clear() = write(null)

    private companion object {
        const val KEY = "login_session"
    }
}
