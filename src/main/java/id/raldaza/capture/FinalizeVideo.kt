/*
 * Handles the end of a recording. It checks the finalize event, inspects the file on the IO
 * dispatcher, and then, only if the login session is unchanged, replaces the shown clip and
 * discards the previous clip's draft. Any failure, including the check, discards the new file,
 * shows an error and keeps replay only if an earlier clip remains. busyState is cleared on every
 * exit.
 */
package id.raldaza.capture

import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState

import id.raldaza.api.AppConfig
import id.raldaza.api.LoginSession
import id.raldaza.session.SessionController

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun finalizeVideo(
    event: VideoRecordEvent.Finalize,
    file: File,
    drafts: ConcurrentHashMap.KeySetView<File, Boolean>,
    owner: Long,
    timestamp: String,
    config: AppConfig,
    session: SessionController,
    epoch: Long,
    expected: LoginSession,
    videoState: MutableState<CapturedVideo?>,
    replayState: MutableState<Boolean>,
    readyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        // Accept only a clean finish or a stop at the duration limit
        check(event.error in listOf(VideoRecordEvent.Finalize.ERROR_NONE, VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED))
        val clip = withContext(Dispatchers.IO) {
            inspectCapturedVideo(file, owner, timestamp, config)
        }
        // A stale session leaves all state untouched and the new file undiscarded.
        if (!session.active(epoch, expected)) return
        videoState.value?.let { discardDraft(File(it.path), drafts) }
        videoState.value = clip
        replayState.value = true
        readyState.value = true
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as an invalid recording.
        throw error
    } catch (e: Exception) {
        discardDraft(file, drafts)
        errorState.value = "Rekaman belum valid. Rekam minimal 1 detik dalam 480p dengan suara."
        replayState.value = videoState.value != null
    } finally {
        busyState.value = false
    }
}
