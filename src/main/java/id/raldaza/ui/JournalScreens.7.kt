package id.raldaza.ui

import androidx.compose.runtime.Composable
import id.raldaza.api.StorageClient
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.ui.theme.RaldazaStitchTheme

// Journal detail screen: wraps its content in the app theme and passes the
// screen state, callbacks and storage client down to the content.
@Composable
fun JournalDetailScreen(
    state: PlantingsState,
    jobs: List<QueueJob>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onPhoto: (String) -> Unit,
    onVideo: (String) -> Unit,
    onRetry: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onRemovePhoto: (Int) -> Unit,
    onLoadMore: () -> Unit,
    storage: StorageClient,
    submitError: String? = null,
    onRemoveVideo: (() -> Unit)? = null,
    initialComposing: Boolean = false,
    initialNotes: String? = null,
    onComposingChanged: (Boolean) -> Unit = {},
) = RaldazaStitchTheme {
    // Every argument is passed by name, so its order differs from the signature without effect.
    // The defaults are settled here: no submit error, a null onRemoveVideo and a no-op
    // onComposingChanged reach JournalDetailScreenLambda1, composed inside RaldazaStitchTheme.
    JournalDetailScreenLambda1(state = state, jobs = jobs, initialNotes = initialNotes, initialComposing = initialComposing, submitError = submitError, onComposingChanged = onComposingChanged, onBack = onBack, onRefresh = onRefresh, onSubmit = onSubmit, onPhoto = onPhoto, onVideo = onVideo, onRemovePhoto = onRemovePhoto, onRemoveVideo = onRemoveVideo, onRetry = onRetry, storage = storage, onLoadMore = onLoadMore)
}
