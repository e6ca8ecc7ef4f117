/*
 * Builds the Android upload runtime: it reads the installed version code, creates the API client
 * and a Koin graph that wires session, database, storage, media store, queue and upload
 * coordination. Once the session has been restored, it watches the signed-in user. For that user
 * it combines the queued jobs, the session's busy flag and the API's app version, and hands the
 * jobs to the Android upload scheduler. The companion's initialize creates one shared instance.
 */
package id.raldaza.queue

import android.content.Context
import android.os.Build
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.api.platformEngine
import id.raldaza.capture.CaptureConfigCache
import id.raldaza.capture.PhotoReporting
import id.raldaza.capture.PrivateMediaStore
import id.raldaza.db.LocalDatabase
import id.raldaza.di.appModule
import id.raldaza.platform.AndroidSessionStore
import id.raldaza.platform.JavaPrivateMediaStore
import id.raldaza.platform.androidDatabase
import id.raldaza.session.SessionController
import io.ktor.client.engine.HttpClientEngine
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class AndroidUploadRuntime(
    context: Context,
    apiUrl: String,
    allowInsecure: Boolean,
    engine: HttpClientEngine = platformEngine()
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the restore task and the
     * watcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val uploads = AndroidReportUploads(context)
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    /**
     * longVersionCode exists only from API 28, so older devices fall back to the deprecated Int
     * versionCode.
     */
    private val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        packageInfo.longVersionCode.toInt()
    else
        @Suppress("DEPRECATION")
        packageInfo.versionCode

    val api = RaldazaApi(apiUrl, engine, allowInsecure, installedCode)

    val graph = koinApplication {
        modules(
            appModule(
                api,
                AndroidSessionStore(context),
                context.androidDatabase(),
                StorageClient(engine, allowInsecure),
                uploads
            ),
            module {
                // Media lives in a "media" folder under noBackupFilesDir.
                single<PrivateMediaStore> { JavaPrivateMediaStore(File(context.noBackupFilesDir, "media")) }
                single { ReportQueue(get<LocalDatabase>(), get()) }
                single { CaptureConfigCache(get()) }
                single { PhotoReporting(get(), get(), get(), get(), get()) }
                single { UploadCoordinator(get(), get(), get(), get(), get()) }
            }
        )
    }

    val session = graph.koin.scopeRegistry.rootScope.get<SessionController>()
    val queue = graph.koin.scopeRegistry.rootScope.get<ReportQueue>()
    /**
     * Restore starts right away on the IO scope, and the watcher in init awaits it before reading
     * session state.
     */
    val ready: Deferred<Unit> = scope.async { session.restore() }

    init {
        scope.launch {
            ready.await()
            // collectLatest cancels the per-user collection whenever the epoch or user id changes;
            // a null user collects nothing until the pair changes.
            session.state
                .map { it.epoch to it.session?.user?.id }
                .distinctUntilChanged()
                .collectLatest { (_, userId) ->
                    userId ?: return@collectLatest
                    // Cancellation is rethrown so a user switch still stops this block; any other
                    // cleanup failure is ignored so scheduling still runs.
                    try { queue.cleanupCompleted(userId) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
                    // Holds true for the first schedule of each user and again for the first
                    // schedule after an update-required state.
                    var restartBlockedUploads = true
                    combine(queue.jobs(userId), session.state.map { it.busy }.distinctUntilChanged(), api.appVersion) { jobs, busy, _ ->
                        jobs to busy
                    }.collect { (jobs, busy) ->
                            if (api.updateRequired) restartBlockedUploads = true
                            // While the session is busy or an update is required, jobs are not
                            // scheduled.
                            if (!busy && !api.updateRequired) {
                                uploads.schedule(jobs, restartBlockedUploads)
                                restartBlockedUploads = false
                            }
                        }
                }
        }
    }

    companion object {
        /**
         * Reading it before initialize throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AndroidUploadRuntime
            private set

        fun initialize(context: Context, apiUrl: String, allowInsecure: Boolean, interceptors: List<Interceptor> = emptyList()) {
            // Later calls keep the first instance and ignore their arguments; the application
            // context is used so no shorter-lived context is kept.
            if (!::instance.isInitialized) instance = AndroidUploadRuntime(
                context.applicationContext,
                apiUrl,
                allowInsecure,
                platformEngine(interceptors)
            )
        }
    }
}
