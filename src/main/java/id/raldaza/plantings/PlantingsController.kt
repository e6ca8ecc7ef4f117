/*
 * Keeps an observable state for the signed-in user's plantings list and one open planting's
 * detail, loading both from the API and falling back to an offline cache. Every load takes a
 * snapshot of the session state and a version from a counter (request for the list, detailRequest
 * for the detail). A result is written only if that counter and the session epoch and session
 * still match, so a newer call, closeDetail or a session change makes older responses drop out. A
 * 401 clears everything and invalidates the session; a 404 removes the planting; a 403 never shows
 * cached data.
 */
package id.raldaza.plantings

import id.raldaza.api.RaldazaApi
import id.raldaza.api.ApiFailure
import id.raldaza.api.LoginSession
import id.raldaza.capture.PhotoReporting
import id.raldaza.session.SessionController
import id.raldaza.session.SessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlantingsController(
    private val api: RaldazaApi,
    private val session: SessionController,
    private val cache: PlantingCache,
    private val reporting: PhotoReporting? = null,
) {
    /**
     * Single writable state; every method replaces it with a copy rather than mutating it.
     */
    private val mutable = MutableStateFlow(PlantingsState())
    val state: StateFlow<PlantingsState> = mutable.asStateFlow()
    /**
     * Bumped by each refresh; current compares against it to drop responses from superseded list
     * loads.
     */
    private var request = 0L
    /**
     * Bumped by open and closeDetail; moreReports reuses the value without bumping it.
     */
    private var detailRequest = 0L

    /**
     * True only if no newer refresh started and the session epoch and session still equal the
     * snapshot (session compared with ==).
     */
    private fun current(snapshot: SessionState, version: Long): Boolean {
        val latest = session.state.value
        return request == version && latest.epoch == snapshot.epoch && latest.session == snapshot.session
    }

    private fun currentDetail(snapshot: SessionState, version: Long): Boolean {
        val latest = session.state.value
        return detailRequest == version && latest.epoch == snapshot.epoch && latest.session == snapshot.session
    }

    fun closeDetail() {
        // Bumping the version makes any in-flight open or moreReports fail currentDetail, so
        // nothing repopulates the closed detail.
        detailRequest += 1
        mutable.value = mutable.value.copy(
            detailId = null,
            detail = null,
            detailLoading = false,
            detailError = null,
        )
    }

    suspend fun open(
        plantingId: Long,
        silent: Boolean = false,
    ) {
        val snapshot = session.state.value
        // Without a session, returns before touching the version or state.
        val currentSession = snapshot.session ?: return
        val token = currentSession.token
        val version = detailRequest + 1
        detailRequest = version
        val userId = currentSession.user.id
        // State owned by another user or an older epoch is replaced wholesale, so that account's
        // list and detail never show alongside this one.
        if (mutable.value.ownerId != userId || mutable.value.epoch != snapshot.epoch) {
            mutable.value = PlantingsState(ownerId = userId, epoch = snapshot.epoch)
        }
        // A silent reload keeps the shown detail and reports and sets no loading flag; a normal
        // open clears them and shows loading.
        if (silent) {
            mutable.value = mutable.value.copy(
                detailId = plantingId,
                detailError = null,
            )
        } else {
            mutable.value = mutable.value.copy(
                detailId = plantingId,
                detail = null,
                detailLoading = true,
                detailFromCache = false,
                detailError = null,
                reports = emptyList(),
            )
        }

        // Set when the report history could not be loaded but the planting itself could.
        var reportsFailed = false
        try {
            val latest = api.planting(token, plantingId)
            val reports =
                if (latest.journal_enabled) {
                    try {
                        api.reports(token, plantingId)
                    } catch (failure: ApiFailure) {
                        // These statuses reach the outer handler as a failure of the whole detail;
                        // any other status degrades to keeping the old reports (silent) or an
                        // empty list.
                        if (failure.status in listOf(401, 403, 404)) throw failure
                        reportsFailed = true
                        if (silent) mutable.value.reports else emptyList()
                    }
                } else {
                    emptyList()
                }
            // Checked before and again after recover, so the write below still requires the same
            // version and session.
            if (!currentDetail(snapshot, version)) return
            if (latest.can_report) reporting?.recover(userId, latest)
            if (!currentDetail(snapshot, version)) return
            mutable.value =
                mutable.value.copy(
                    detail = latest,
                    detailLoading = false,
                    detailFromCache = false,
                    detailError =
                        if (reportsFailed) "Riwayat catatan belum termuat. Kamu tetap bisa mencatat perkembangan." else null,
                    reports = reports,
                    reportsPage = 1,
                    moreReports = reports.size == 25,
                )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: ApiFailure) {
            if (currentDetail(snapshot, version)) {
                if (failure.status == 401) {
                    // 401 wipes the state and invalidates only the snapshot's epoch.
                    mutable.value = PlantingsState()
                    session.invalidate(snapshot.epoch)
                } else if (failure.status == 404) {
                    mutable.value =
                        mutable.value.copy(
                            plantings = mutable.value.plantings.filterNot { it.id == plantingId },
                            detail = null,
                            detailLoading = false,
                            detailError = "Tanaman tidak ditemukan atau tidak dapat diakses.",
                        )
                    try {
                        // The cached list is rewritten without this planting; a null cache is left
                        // as is.
                        cache.read(userId)?.filterNot { it.id == plantingId }?.let { cache.write(userId, it) }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // Removing the planting from the offline cache is best effort.
                    }
                } else {
                    val cached =
                        if (failure.status != 403) {
                            try {
                                cache.read(userId)?.firstOrNull { it.id == plantingId }
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (_: Exception) {
                                null
                            }
                        } else {
                            null
                        }
                    // Rechecked because the cache read ran after the first check.
                    if (currentDetail(snapshot, version)) {
                        mutable.value =
                            mutable.value.copy(
                                detail = if (silent) mutable.value.detail ?: cached else cached,
                                detailLoading = false,
                                detailFromCache = cached != null,
                                detailError = failure.message,
                            )
                    }
                }
            }
        } catch (_: Exception) {
            // Any other failure, for example one thrown by recover, gets a generic message; a
            // silent reload keeps the current detail.
            if (currentDetail(snapshot, version)) {
                mutable.value =
                    mutable.value.copy(
                        detail = if (silent) mutable.value.detail else null,
                        detailLoading = false,
                        detailError = "Data laporan belum dapat dipulihkan. Muat ulang tanaman.",
                    )
            }
        }
    }

    suspend fun refreshDetailSilently(plantingId: Long) = open(plantingId, silent = true)

    suspend fun openDetail(plantingId: Long) = open(plantingId)

    suspend fun refreshDetail(plantingId: Long) = open(plantingId)

    /**
     * Reloads the list, then reopens the detail that was open, unless the epoch moved on since
     * the state was loaded: then the stale detail is dropped.
     */
    suspend fun load(session: LoginSession?, epoch: Long, detailId: Long?) {
        // Taken before refresh, which may reset the state; the detail is reopened only if a
        // session was given and the state's epoch equals the passed epoch. The parameter session
        // shadows the controller's field and is only null-checked here.
        val openedId = detailId.takeIf { session != null && mutable.value.epoch == epoch }
        // refresh reads the controller's own session state, not the passed session.
        refresh()
        if (openedId != null) open(openedId)
    }

    suspend fun moreReports() {
        val snapshot = session.state.value
        val token = snapshot.session?.token ?: return
        val plantingId = mutable.value.detailId ?: return
        // Stops when no page is left or any detail load is running, so two page loads never
        // overlap.
        if (!mutable.value.moreReports || mutable.value.detailLoading) return
        // Not bumped: a later open or closeDetail invalidates this page load, but this load does
        // not cancel the open detail.
        val version = detailRequest
        // After open sets reportsPage to 1, the first call asks for page 2.
        val page = mutable.value.reportsPage + 1
        mutable.value = mutable.value.copy(detailLoading = true)
        try {
            val reports = api.reports(token, plantingId, page)
            if (currentDetail(snapshot, version)) {
                mutable.value =
                    mutable.value.copy(
                        reports = (mutable.value.reports + reports).distinctBy { it.id },
                        reportsPage = page,
                        moreReports = reports.size == 25,
                    )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // On failure reportsPage and moreReports stay unchanged, so the next call retries the
            // same page.
            if (currentDetail(snapshot, version)) mutable.value = mutable.value.copy(detailError = failure.message)
        } finally {
            // Cleared only while still current; otherwise a newer open owns detailLoading.
            if (currentDetail(snapshot, version)) mutable.value = mutable.value.copy(detailLoading = false)
        }
    }

    suspend fun refresh() {
        val snapshot = session.state.value
        // Incremented before the session check, so even the signed-out path invalidates pending
        // refreshes.
        val version = ++request
        val currentSession = snapshot.session
        if (currentSession == null) {
            mutable.value = PlantingsState()
            return
        }
        val token = currentSession.token
        val userId = currentSession.user.id
        // A new user or epoch resets the whole state, detail included; otherwise the old list
        // stays visible while loading.
        val sessionChanged = mutable.value.ownerId != userId || mutable.value.epoch != snapshot.epoch
        mutable.value =
            if (sessionChanged) {
                PlantingsState(loading = true, ownerId = userId, epoch = snapshot.epoch)
            } else {
                mutable.value.copy(loading = true, error = null)
            }
        // Read before the network call so it is ready as a fallback; read errors count as no
        // cache.
        val cached =
            try {
                cache.read(userId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
        try {
            val latest = api.plantings(token)
            if (current(snapshot, version)) {
                val cacheWarning =
                    try {
                        // Rechecked inside the lock so a stale refresh that waited on the mutex
                        // cannot overwrite a newer result in the cache.
                        cacheWrites.withLock {
                            if (current(snapshot, version)) cache.write(userId, latest)
                        }
                        null
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        "Data terbaru belum dapat disimpan untuk penggunaan offline."
                    }
                if (current(snapshot, version)) {
                    mutable.value =
                        mutable.value.copy(
                            plantings = latest,
                            loading = false,
                            fromCache = false,
                            error = cacheWarning,
                        )
                }
            }
        } catch (failure: ApiFailure) {
            // Failures from superseded refreshes are ignored entirely.
            if (!current(snapshot, version)) return
            if (failure.status == 401) {
                mutable.value = PlantingsState()
                session.invalidate(snapshot.epoch)
                return
            }
            // On 403 the cached list is dropped even if present.
            val safeCache = cached?.takeUnless { failure.status == 403 }
            mutable.value =
                mutable.value.copy(
                    plantings = safeCache.orEmpty(),
                    loading = false,
                    fromCache = safeCache != null,
                    error =
                        if (cached == null && failure.status == null) {
                            "Tidak ada koneksi. Sambungkan internet untuk memuat tanaman."
                        } else {
                            failure.message
                        },
                )
        }
    }

    /**
     * Declared after its use, but property initializers run at construction, before any method can
     * call refresh.
     */
    private val cacheWrites = Mutex()
}
