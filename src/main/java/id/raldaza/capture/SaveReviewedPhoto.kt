/*
 * Queues a reviewed photo into the owner's planting draft. When photoTurns is nonzero, it first
 * writes a rotated copy to a new draft file and queues that copy instead. The session is checked
 * before the work, again before queueing and once more before onDone. Failures other than
 * cancellation set a user-facing message, and on every exit the rotated copy is discarded and busy
 * is cleared.
 */
package id.raldaza.capture

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import id.raldaza.api.AppConfig
import id.raldaza.api.LoginSession
import id.raldaza.api.Planting
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReviewedPhoto(
    reviewingPhoto: CapturedPhoto,
    queue: ReportQueue,
    owner: Long,
    planting: Planting,
    drafts: MutableSet<File>,
    onDone: () -> Unit,
    session: SessionController,
    epoch: Long,
    account: LoginSession,
    photoTurns: MutableIntState,
    mediaRoot: File,
    config: MutableState<AppConfig?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    var prepared: File? = null
    try {
        // check throws IllegalStateException when the session is inactive, so the generic catch
        // reports it as a failed save.
        check(session.active(epoch, account))
        val source = File(reviewingPhoto.path)
        val photo = if (photoTurns.intValue == 0) {
            reviewingPhoto
        } else {
            // Rotated copy goes to a fresh draft file, which is discarded again once queued
            val stored = nextDraftFile(mediaRoot, owner, drafts, "jpg")
            prepared = stored
            withContext(Dispatchers.IO) { prepareCaptureFile(source, stored, photoTurns, config) }
            reviewingPhoto.copy(path = stored.absolutePath)
        }
        check(session.active(epoch, account))
        queue.addPhotoToDraft(owner, planting, photo)
        // The source capture is discarded only after queueing has succeeded.
        discardDraft(source, drafts)
        if (session.active(epoch, account)) onDone()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a save failure.
        throw e
    } catch (_: Exception) {
        error.value = "Foto belum tersimpan. Periksa ruang penyimpanan lalu coba lagi."
    } finally {
        prepared?.let { discardDraft(it, drafts) }
        busy.value = false
    }
}
