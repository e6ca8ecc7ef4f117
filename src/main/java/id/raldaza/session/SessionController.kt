/*
 * Keeps one session state in a StateFlow and changes it only through short critical sections on a
 * Mutex, so the network calls between them run unlocked. Each operation checks `busy` and the
 * presence of a session under the lock, marks the state busy and records its epoch. It then calls
 * the API and retakes the lock to apply the result only if the epoch is still the same. Login,
 * register, restore and closing the session each install a new epoch, so results from earlier
 * operations are dropped. `finishOperation` clears `busy` for the epoch that set it.
 */
package id.raldaza.session

import id.raldaza.api.RaldazaApi
import id.raldaza.api.ApiFailure
import id.raldaza.api.LoginSession
import id.raldaza.api.RegisterBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionController(
    private val api: RaldazaApi,
    private val store: SessionStore,
    private val transfers: SessionTransfers = NoSessionTransfers,
) {
    /**
     * clearFeedback writes here without the lock and relies on the atomic compare-and-set of
     * `update`; every other write here happens while holding `lock`.
     */
    private val mutable = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = mutable.asStateFlow()
    /**
     * Mutex is not reentrant, so `finishOperation` and `closeLocalSession`, which lock it
     * themselves, must be called only after the caller's own lock block has ended.
     */
    private val lock = Mutex()

    /**
     * True while the state still has [epoch] and the signed-in [account].
     */
    fun active(epoch: Long, account: LoginSession): Boolean =
        state.value.epoch == epoch && state.value.session == account

    fun clearFeedback() = mutable.update { it.copy(error = null, notice = null) }

    /**
     * Yields 0 whenever no session (or no user id) is present, without asking `transfers`.
     */
    fun pendingReports(): Int = mutable.value.session?.user?.id?.let(transfers::pendingCount) ?: 0

    /**
     * Returns false if busy, signed out, invalid or failed. Rules are checked in order and only
     * the first message is shown; for example, blank `current` with a 3-character password reports
     * only the current-password message.
     */
    suspend fun changePassword(current: String, password: String, confirmation: String): Boolean {
        val operation = lock.withLock {
            if (mutable.value.busy || mutable.value.session == null) return false
            val invalid = when {
                current.isBlank() -> "Password saat ini wajib diisi."
                password.length < 8 -> "Password baru minimal 8 karakter."
                password != confirmation -> "Konfirmasi password tidak cocok."
                else -> null
            }
            if (invalid != null) {
                mutable.update { it.copy(error = invalid, notice = null) }
                return false
            }
            // The snapshot is taken before `busy` is set, but the update keeps epoch and session,
            // so later epoch comparisons match this operation.
            mutable.value.also { mutable.update { state -> state.copy(busy = true, error = null, notice = null) } }
        }
        try {
            try {
                // The session was checked non-null under the lock before the snapshot. Exceptions
                // other than ApiFailure propagate, and `finally` still clears `busy`.
                api.changePassword(operation.session!!.token, current, password, confirmation)
            } catch (failure: ApiFailure) {
                // A 401 closes the session and moves the epoch on, so `finishOperation` later
                // leaves the new state alone.
                if (failure.status == 401) invalidate(operation.epoch) else lock.withLock {
                    if (mutable.value.epoch == operation.epoch) mutable.update { it.copy(error = failure.message) }
                }
                return false
            }
            // If the epoch moved during the call, the result is false and no notice is shown, even
            // though the server accepted the change.
            return lock.withLock {
                if (mutable.value.epoch != operation.epoch) return@withLock false
                mutable.update { it.copy(notice = "Password berhasil diganti.") }
                true
            }
        } finally {
            finishOperation(operation.epoch)
        }
    }

    /**
     * Transfers are paused before the server logout. A 401 counts as already ended and still
     * closes locally with its message. Any other failure keeps the session and resumes transfers.
     */
    suspend fun logout() {
        val operation = lock.withLock {
            if (mutable.value.busy || mutable.value.session == null) return
            mutable.value.also { mutable.update { it.copy(busy = true, error = null) } }
        }
        try {
            val failure = try {
                transfers.pause(operation.session!!.user.id)
                api.logout(operation.session.token)
                null
            } catch (failure: ApiFailure) {
                failure
            }
            if (failure == null) {
                closeLocalSession(operation.epoch, message = null)
            } else if (failure.status == 401) {
                closeLocalSession(operation.epoch, failure.message)
            } else {
                lock.withLock {
                    if (mutable.value.epoch == operation.epoch) {
                        mutable.update { it.copy(error = failure.message) }
                        transfers.resume(operation.session!!.user.id)
                    }
                }
            }
        } finally {
            finishOperation(operation.epoch)
        }
    }

    /**
     * Any replacement bumps the epoch by one (for example 4 to 5), which makes in-flight
     * operations discard their results. A null read while already signed out still installs a
     * fresh empty state.
     */
    suspend fun restore() {
        lock.withLock {
            val requestedEpoch = mutable.value.epoch + 1L
            val next = try {
                val session = store.read()
                // The same stored session keeps the current state untouched.
                if (session != null && mutable.value.session == session) return@withLock
                SessionState(session = session, epoch = requestedEpoch)
            } catch (failure: CancellationException) {
                // Rethrown so the catch-all below does not turn cancellation into a read-error
                // state.
                throw failure
            } catch (_: Exception) {
                SessionState(
                    error = "Sesi tidak dapat dibaca. Silakan masuk lagi.",
                    epoch = requestedEpoch,
                )
            }
            mutable.value = next
        }
    }

    /**
     * Does nothing unless `expectedEpoch` is still current.
     */
    suspend fun invalidate(expectedEpoch: Long) =
        closeLocalSession(expectedEpoch, "Sesi berakhir, silakan masuk lagi.")

    suspend fun login(phone: String, password: String, deviceName: String) =
        authenticate(phone, password, deviceName)

    @Suppress("LongParameterList")
    suspend fun register(
        name: String,
        phone: String,
        password: String,
        confirmation: String,
        deviceName: String,
    ) = authenticate(
        phone, password, deviceName,
        RegisterBody(name.trim(), phone, password, confirmation, deviceName),
    )

    /**
     * Runs only while signed out and not busy. Login checks only that phone and password are
     * non-empty. The length and confirmation rules apply only when `registration` is present.
     */
    private suspend fun authenticate(
        phone: String,
        password: String,
        deviceName: String,
        registration: RegisterBody? = null,
    ) {
        val epoch = lock.withLock {
            if (mutable.value.busy || mutable.value.session != null) return
            val invalid = when {
                registration != null && registration.name.isBlank() -> "Nama wajib diisi."
                phone.isBlank() -> "Nomor HP wajib diisi."
                password.isEmpty() -> "Password wajib diisi."
                registration != null && password.length < 8 -> "Password minimal 8 karakter."
                registration != null && password != registration.password_confirmation ->
                    "Konfirmasi password tidak cocok."
                else -> null
            }
            if (invalid != null) {
                mutable.update { it.copy(phone = phone, error = invalid) }
                return
            }
            // A fresh state keeps the phone but drops earlier errors and notices; for example,
            // epoch 2 becomes 3, and 3 is returned as this operation's epoch.
            mutable.value = SessionState(
                phone = phone,
                busy = true,
                epoch = mutable.value.epoch + 1L,
            )
            mutable.value.epoch
        }
        try {
            val session = if (registration != null) {
                api.register(registration)
            } else {
                api.login(phone, password, deviceName)
            }
            lock.withLock {
                // A newer operation owns the state once the epoch has moved on.
                if (mutable.value.epoch == epoch) {
                    // Writing before publishing means that if `write` throws, the generic branch
                    // reports the save error and the state stays signed out.
                    store.write(session)
                    mutable.update { it.copy(session = session) }
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ApiFailure) {
            lock.withLock {
                if (mutable.value.epoch == epoch) {
                    mutable.update { it.copy(error = failure.message) }
                }
            }
        } catch (_: Exception) {
            lock.withLock {
                if (mutable.value.epoch == epoch) {
                    mutable.update { it.copy(error = "Sesi tidak dapat disimpan. Coba lagi.") }
                }
            }
        } finally {
            finishOperation(epoch)
        }
    }

    /**
     * NonCancellable ensures `busy` is released even when the caller was cancelled mid-request.
     */
    private suspend fun finishOperation(epoch: Long): Unit =
        withContext(NonCancellable) {
            lock.withLock {
                if (mutable.value.epoch == epoch) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }

    /**
     * A mismatched epoch means the session was already closed or replaced.
     */
    private suspend fun closeLocalSession(epoch: Long, message: String?): Unit =
        withContext(NonCancellable) {
            lock.withLock {
                if (mutable.value.epoch != epoch) return@withLock
                // The signed-out state is published before `store.clear`, so a failing clear only
                // changes the error text and never leaves the old session visible.
                mutable.value = SessionState(error = message, epoch = epoch + 1L)
                try {
                    store.clear()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    mutable.update {
                        it.copy(error = "Sesi tidak dapat dibersihkan. Silakan masuk lagi.")
                    }
                }
            }
        }
}
