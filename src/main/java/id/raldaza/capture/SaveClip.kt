/*
 * Saves a reviewed clip as a draft report. It prepares the video on IO, checks it against the
 * config, confirms the session, enqueues it with the trimmed note and then discards the prepared
 * file. A failure sets a retry message. A cancellation is held until cleanup and the busy reset
 * have run, and is then rethrown.
 */
package id.raldaza.capture

import androidx.compose.runtime.MutableState

import id.raldaza.api.AppConfig
import id.raldaza.api.LoginSession
import id.raldaza.api.Planting
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun saveClip(
    queue: ReportQueue,
    owner: Long,
    planting: Planting,
    onDone: () -> Unit,
    configState: MutableState<AppConfig?>,
    reviewingClip: CapturedVideo,
    drafts: ConcurrentHashMap.KeySetView<File, Boolean>,
    session: SessionController,
    epoch: Long,
    account: LoginSession,
    farmerNoteState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Passed to prepareClip and later to discardThumbnailAttempt; it starts empty so cleanup still
    // works if preparation fails early.
    val published = Ref.ObjectRef<List<String>>()
    published.element = emptyList()
    var cancelled: Throwable? = null
    try {
        val config = requireNotNull(configState.value)
        val video = withContext(Dispatchers.IO) {
            prepareClip(reviewingClip, config, drafts, published)
        }
        CapturePolicy.validate(video, config)
        check(session.active(epoch, account))
        // A note that is empty or only whitespace becomes null.
        val note = farmerNoteState.value.trim().ifBlank { null }
        queue.enqueueFlexibleReport(owner, planting, video = video, notes = note, stage = QueueStage.Draft)
        withContext(Dispatchers.IO) { discardPreparedVideo(video, drafts) }
        // Checked again after the suspending enqueue, so onDone runs only for the same epoch and
        // account.
        if (session.active(epoch, account)) onDone()
    } catch (error: CancellationException) {
        // Caught before Exception so a cancellation is not turned into an error message.
        cancelled = error
    } catch (e: Exception) {
        // A null config or a failed session check also ends up here.
        errorState.value = "Video belum tersimpan. File tetap tersedia, coba simpan lagi."
    } finally {
        // Temporary files are cleaned up even when the coroutine is cancelled.
        withContext(NonCancellable + Dispatchers.IO) { discardThumbnailAttempt(published.element, drafts) }
        busyState.value = false
    }
    cancelled?.let { throw it }
}
