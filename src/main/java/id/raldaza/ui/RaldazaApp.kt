/*
 * Drives the whole app from one composable. It collects the session, onboarding and plantings
 * state, picks one screen per composition through an ordered when chain, and shows the customer
 * bottom bar and the logout dialog around that screen. Most local UI state is keyed on the session
 * epoch, so a new epoch resets capture, password, detail-return and composing state, while
 * rememberSaveable values also survive configuration changes. Session restore runs first; until it
 * finishes, only a skeleton shows and no plantings load. Callbacks handed to the screens launch
 * their suspend work in one composition-bound coroutine scope.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import id.raldaza.api.RaldazaApi
import id.raldaza.api.Planting
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.ReportPresentation
import id.raldaza.plantings.currentReportJob
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.ReportQueue
import id.raldaza.session.SessionController
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.onboarding.OnboardingController
import id.raldaza.ui.onboarding.OnboardingScreen
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaTheme

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Root composition: restores the stored session and chooses between onboarding,
 * registration, login, password change, capture, planting detail, the customer
 * screens and home, wrapped in [RaldazaTheme] on the base surface.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RaldazaApp(
    session: SessionController,
    deviceName: String,
    plantings: PlantingsController,
    storage: StorageClient,
    queue: ReportQueue? = null,
    customer: CustomerController? = null,
    onboarding: OnboardingController = remember { OnboardingController() },
    api: RaldazaApi? = null,
    openGardenKey: Int = 0,
    reminderSettings: (@Composable () -> Unit)? = null,
    capture: (@Composable (
        planting: Planting,
        video: Boolean,
        onDone: () -> Unit,
    ) -> Unit)? = null,
) {
    // Each collected flow recomposes this function when it changes; state.session and state.epoch
    // are then read as keys by many of the remembers and effects below, so they drive most resets.
    val state by session.state.collectAsState()
    val hasCompletedOnboarding by onboarding.hasCompletedOnboarding.collectAsState()
    val plantingState by plantings.state.collectAsState()
    val owner = state.session?.user?.id
    // The jobs flow is rebuilt only when the queue, owner or epoch changes. With no owner or no
    // queue it is a single empty list. For example, after logout the owner becomes null and the
    // remembered flow switches to flowOf(emptyList()).
    val jobsFlow = remember(queue, owner, state.epoch) {
        if (owner != null) {
            queue?.jobs(owner) ?: flowOf(emptyList<QueueJob>())
        } else {
            flowOf(emptyList<QueueJob>())
        }
    }
    // Starts from an empty list until the first emission, so the first frame after a new flow is
    // built shows no jobs.
    val allJobs by jobsFlow.collectAsState(emptyList())
    // Only the current user's jobs.
    val jobs = allJobs.filter { job -> owner != null && job.ownerId == owner }
    // Handed to the reload effect below, which repeats its work each time this lifecycle reaches
    // RESUMED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()

    // Keyed on the session controller, so a new controller starts restoring again; the flag flips
    // to false only after restore() returns in the effect below.
    var restoring by remember(session) { mutableStateOf(true) }
    // The planting being captured (null = capture closed).
    var capturePlanting by remember(state.epoch) { mutableStateOf<Planting?>(null) }
    // Kept as the State object as well as a delegate, because helpers such as submitReportDraft
    // and removePhotoFromReport receive the State itself and write the error from outside this
    // function.
    val journalErrorState = remember(state.epoch) { mutableStateOf<String?>(null) }
    var journalError by journalErrorState
    var captureVideo by remember(state.epoch) { mutableStateOf(false) }
    // Password change sub-screen.
    var changingPassword by remember(state.epoch) { mutableStateOf(false) }
    // Not keyed on epoch; the effect on state.session clears it once a session exists, so a later
    // sign-out lands on login rather than registration.
    var registration by rememberSaveable { mutableStateOf(false) }
    // Customer pages.
    var rootScreen by rememberSaveable { mutableStateOf("tanaman") }
    // These three workspace values are passed straight to CustomerWorkspace; the field home sets
    // all three together, and opening "kelola" from the bar resets all three.
    var workspaceTab by rememberSaveable { mutableStateOf("fields") }
    var workspaceLinked by rememberSaveable { mutableStateOf(false) }
    var workspaceFieldId by rememberSaveable { mutableStateOf<Long?>(null) }
    // A non-null value makes the back handler clear it instead of leaving the root screen.
    var selectedFieldId by rememberSaveable(state.epoch) { mutableStateOf<Long?>(null) }
    // Closing the detail returns to "kelola" if the detail was opened from there.
    var returnToWorkspace by rememberSaveable(state.epoch) { mutableStateOf(false) }
    // Held as State objects for the same reason as journalErrorState: submitReportDraft leaves
    // composing mode and clears pending notes through them.
    val inComposingModeState = rememberSaveable(state.epoch) { mutableStateOf(false) }
    var inComposingMode by inComposingModeState
    val pendingDraftNotesState = rememberSaveable(state.epoch) { mutableStateOf<String?>(null) }
    var pendingDraftNotes by pendingDraftNotesState

    // An outside request to open a planting takes the root there.
    LaunchedEffect(openGardenKey) {
        // Zero means no request, so the default never navigates; each new positive key reruns the
        // effect. The detail closes only while capture is not open, so an active capture keeps its
        // planting.
        if (openGardenKey > 0) {
            rootScreen = "tanaman"
            if (capturePlanting == null) plantings.closeDetail()
        }
    }
    var workspaceEditing by remember(state.epoch) { mutableStateOf(false) }
    var confirmLogout by remember(state.epoch) { mutableStateOf(false) }
    // Not keyed on epoch; it holds the last password-change coroutine so closePasswordChange can
    // cancel it.
    var passwordJob by remember { mutableStateOf<Job?>(null) }

    // Restore runs once per session controller; only after it returns does the reload effect below
    // start loading.
    LaunchedEffect(session) {
        session.restore()
        restoring = false
    }

    LaunchedEffect(state.session) {
        if (state.session != null) registration = false
    }

    // Reloads while the screen is RESUMED, restarting on every change of
    // session or epoch.
    LaunchedEffect(lifecycle, restoring, state.epoch, state.session?.user?.id) {
        // While restoring, nothing loads. Because restoring is a key, the effect restarts as soon
        // as it flips, so loading begins right after restore.
        if (!restoring) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Passes the session, epoch and currently open detail id. repeatOnLifecycle
                // cancels this block when the screen leaves RESUMED and runs it again on return.
                plantings.load(state.session, state.epoch, plantingState.detailId)
            }
        }
    }

    // The planting state only holds for the current session's owner and epoch.
    val visible = plantingState.takeIf {
        // Example: state left by user 5 while user 7 is signed in fails this check, so the screens
        // get a fresh loading state rather than the other user's plantings.
        it.ownerId == state.session?.user?.id && it.epoch == state.epoch
    } ?: PlantingsState(loading = true)
    // Needs both a customer controller and the role string "customer"; if either is missing, the
    // chain never reaches the customer pages.
    val isCustomer = customer != null && state.session?.user?.role == "customer"
    // A non-zero IME inset means the keyboard is shown, which hides the customer bar.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The bar hides during restore, password change, capture, any open detail, workspace editing
    // and while the keyboard is shown.
    val showCustomerNav = isCustomer &&
        !restoring &&
        !changingPassword &&
        capturePlanting == null &&
        visible.detailId == null &&
        !workspaceEditing &&
        imeBottom == 0

    LaunchedEffect(state.session, restoring) {
        // Once restore has finished and no one is signed in, the root goes back to "tanaman", so
        // the next user does not start on an account or workspace page.
        if (!restoring && state.session == null) rootScreen = "tanaman"
    }
    // Handles back only on the two account pages: "notifikasi" goes to "akun", and "akun" goes to
    // "tanaman".
    BackHandler(enabled = showCustomerNav && rootScreen in listOf("akun", "notifikasi")) {
        rootScreen = if (rootScreen == "notifikasi") "akun" else "tanaman"
    }

    // Cancels any password change still running before closing, and clears session feedback so its
    // error does not carry over to the next screen.
    val closePasswordChange: () -> Unit = {
        passwordJob?.cancel()
        changingPassword = false
        session.clearFeedback()
    }
    // Clears the journal error, composing mode and pending notes before closing. It returns to
    // "kelola" only when the detail was opened from the workspace, and resets the flag so a later
    // close stays on "tanaman".
    val closeDetail: () -> Unit = {
        journalError = null
        inComposingMode = false
        pendingDraftNotes = null
        plantings.closeDetail()
        if (returnToWorkspace) {
            returnToWorkspace = false
            rootScreen = "kelola"
        }
    }
    // Back is intercepted only while signed in and not capturing, and only when there is something
    // to close: a password change, an open detail, or a selected field on the customer "tanaman"
    // screen.
    val backEnabled = state.session != null && capturePlanting == null && (
        changingPassword ||
            visible.detailId != null ||
            (isCustomer && rootScreen == "tanaman" && selectedFieldId != null)
        )
    BackHandler(enabled = backEnabled) {
        // Cases are checked in order, so a password change wins over an open detail, and an open
        // detail wins over a selected field.
        when {
            changingPassword -> closePasswordChange()
            visible.detailId != null -> {
                // Leaves composing mode, drops pending notes and closes the detail, returning to
                // "kelola" when the detail was opened from there.
                inComposingMode = false
                pendingDraftNotes = null
                plantings.closeDetail()
                if (returnToWorkspace) {
                    returnToWorkspace = false
                    rootScreen = "kelola"
                }
            }
            selectedFieldId != null -> selectedFieldId = null
        }
    }

    // Saves the journal notes when needed and opens capture if the report
    // still accepts a photo or video.
    fun startCapture(video: Boolean, notes: String? = null) {
        // visible and jobs are the values captured when this function was created, so every check
        // below uses that snapshot rather than newer state.
        scope.launch {
            val detail = visible.detail ?: return@launch
            // Composing mode and pending notes are set before the guards, so the composer keeps
            // its notes even when capture does not open.
            inComposingMode = true
            pendingDraftNotes = notes
            // Stops when the visible state belongs to another owner or epoch, and blocks video
            // when the detail was served from cache.
            if (visible.ownerId != owner ||
                visible.epoch != state.epoch ||
                (video && visible.detailFromCache)
            ) {
                return@launch
            }
            // Notes are saved before capture. An existing Draft job gets its notes replaced, even
            // with blank text; otherwise only non-blank notes enqueue a new flexible report.
            // Example: notes "" with no draft saves nothing and goes on to capture.
            if (detail.journal_enabled && notes != null) {
                try {
                    val job = currentReportJob(detail, jobs)
                    if (job?.stage == QueueStage.Draft) {
                        // The owner check exits the whole launch if no user is signed in.
                        queue?.saveDraftNotes(owner ?: return@launch, job.uuid, notes)
                    } else if (notes.isNotBlank()) {
                        queue?.enqueueFlexibleReport(owner ?: return@launch, detail, notes = notes)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Falls back to a fixed message when the exception has none.
                    journalError = e.message ?: "Draft belum tersimpan. Coba lagi."
                    return@launch
                }
            }
            // Uses the jobs snapshot from before the save above, so a job enqueued a moment ago is
            // not part of this list.
            val report = ReportPresentation.resolve(detail, jobs)
            // For journal plantings, video needs can_report and either no current job or one still
            // in Draft; otherwise the presentation decides. Photos always follow
            // report.canTakePhoto.
            val canRecordVideo = if (detail.journal_enabled) {
                val job = currentReportJob(detail, jobs)
                detail.can_report && (job == null || job.stage == QueueStage.Draft)
            } else {
                report.canRecordVideo
            }
            if (if (video) canRecordVideo else report.canTakePhoto) {
                // Setting capturePlanting last makes the when chain switch to the capture branch
                // on the next composition.
                captureVideo = video
                capturePlanting = detail
            }
        }
    }

    // Wraps the top-level helper so screens can take it as a one-argument callback bound to the
    // current scope, visible state, jobs and queue.
    fun retryReport(id: Long) {
        retryReport(scope, visible, plantings, jobs, queue, id)
    }

    RaldazaTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(Modifier.fillMaxSize()) {
                // The screen area takes the remaining height, so the optional bottom bar sits
                // below it.
                Box(Modifier.weight(1f)) {
                    // Branches are tried top to bottom and the first match wins. Restore, the
                    // signed-out screens and password change therefore take priority over capture,
                    // the detail screens and the customer pages.
                    when {
                        restoring -> Box(Modifier.safeDrawingPadding().padding(RaldazaSpacing.gutter)) {
                            DataSkeleton(true)
                        }

                        // Shown only while signed out and not yet onboarded; a restored session
                        // skips it.
                        state.session == null && !hasCompletedOnboarding -> OnboardingScreen(onDone = { onboarding.completeOnboarding() })

                        state.session == null && registration -> RegisterScreen(
                            state,
                            {
                                // Going back from registration clears the flag and the session
                                // feedback so login starts clean.
                                registration = false
                                session.clearFeedback()
                            },
                            { name, phone, password, confirmation ->
                                scope.launch {
                                    session.register(name, phone, password, confirmation, deviceName)
                                }
                            },
                        )

                        state.session == null -> LoginScreen(
                            state,
                            {
                                session.clearFeedback()
                                registration = true
                            },
                            { phone, password ->
                                scope.launch { session.login(phone, password, deviceName) }
                            },
                        )

                        // The screen closes only when changePassword returns true; a false result
                        // keeps it open.
                        changingPassword -> PasswordScreen(
                            state.busy,
                            state.error,
                            closePasswordChange,
                            { current, password, confirmation ->
                                passwordJob = scope.launch {
                                    if (session.changePassword(current, password, confirmation)) {
                                        changingPassword = false
                                    }
                                }
                            },
                        )

                        // Needs both a planting and a capture composable; without capture, the
                        // chain falls through to the detail screens. On done, the id is read
                        // before the planting is cleared, then the detail refreshes silently.
                        capturePlanting != null && capture != null -> capture(capturePlanting!!, captureVideo) {
                            val id = capturePlanting!!.id
                            capturePlanting = null
                            scope.launch { plantings.refreshDetailSilently(id) }
                        }

                        // Journal-enabled details get the journal screen; all other open details
                        // fall to DetailScreen below.
                        visible.detailId != null && visible.detail?.journal_enabled == true -> JournalDetailScreen(
                            visible,
                            jobs,
                            closeDetail,
                            { scope.launch { visible.detailId?.let { plantings.refreshDetail(it) } } },
                            { notes -> startCapture(false, notes) },
                            { notes -> startCapture(true, notes) },
                            { uuid ->
                                scope.launch {
                                    val detail = visible.detail ?: return@launch
                                    try {
                                        retryReportJob(queue, owner, uuid)
                                        plantings.refreshDetailSilently(detail.id)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        journalError = e.message
                                    }
                                }
                            },
                            { notes ->
                                scope.launch {
                                    // Passes the State holders so the helper can set the error,
                                    // leave composing mode and clear pending notes itself.
                                    submitReportDraft(owner, visible, jobs, queue, notes, plantings, journalErrorState, inComposingModeState, pendingDraftNotesState)
                                }
                            },
                            { index ->
                                scope.launch {
                                    removePhotoFromReport(visible, jobs, queue, owner, index, plantings, journalErrorState)
                                }
                            },
                            { scope.launch { loadMoreReports(plantings) } },
                            storage,
                            journalError,
                            {
                                scope.launch {
                                    removeVideoAndRefresh(visible, jobs, queue, owner, plantings, journalErrorState)
                                }
                            },
                            inComposingMode,
                            pendingDraftNotes,
                            { inComposingMode = it },
                            onDiscard = { uuid ->
                                scope.launch {
                                    // Nothing is discarded when no user is signed in.
                                    if (owner != null) queue?.discardDraft(owner, uuid)
                                }
                            },
                        )

                        visible.detailId != null -> DetailScreen(
                            visible,
                            jobs,
                            closeDetail,
                            { scope.launch { visible.detailId?.let { plantings.refreshDetail(it) } } },
                            { startCapture(false) },
                            { startCapture(true) },
                            { retryReport(visible.detailId!!) },
                            { notes ->
                                scope.launch {
                                    // The submit bar shows only for a draft, so this submits it;
                                    // a failure shows on the screen, as on the journal.
                                    submitReportDraft(owner, visible, jobs, queue, notes, plantings, journalErrorState, inComposingModeState, pendingDraftNotesState)
                                }
                            },
                            { index ->
                                scope.launch {
                                    removePhotoFromReport(visible, jobs, queue, owner, index, plantings, journalErrorState)
                                }
                            },
                            reportPhoto = { url ->
                                ReportPhoto(url, ReportPresentation.resolve(visible.detail!!, jobs).dayLabel, storage)
                            },
                            thumbnail = { url -> ReportThumbnail(url, storage) },
                            submitError = journalError,
                        )

                        // Closing the workspace returns to "tanaman" and refreshes plantings.
                        // Opening a planting from it sets returnToWorkspace, so closing the detail
                        // comes back here.
                        isCustomer && rootScreen == "kelola" -> CustomerWorkspace(
                            customer!!,
                            state,
                            {
                                rootScreen = "tanaman"
                                scope.launch { plantings.refresh() }
                            },
                            { id ->
                                returnToWorkspace = true
                                rootScreen = "tanaman"
                                scope.launch { plantings.openDetail(id) }
                            },
                            { workspaceEditing = it },
                            workspaceTab,
                            workspaceLinked,
                            workspaceFieldId,
                        )

                        // state.session is non-null here because every signed-out case matched
                        // earlier in the chain.
                        isCustomer && rootScreen == "akun" -> CustomerAccount(
                            state.session!!.user,
                            {
                                session.clearFeedback()
                                changingPassword = true
                            },
                            {
                                session.clearFeedback()
                                confirmLogout = true
                            },
                            if (reminderSettings != null) {
                                { rootScreen = "notifikasi" }
                            } else {
                                null
                            },
                        )

                        isCustomer && rootScreen == "notifikasi" -> CustomerNotifications({ rootScreen = "akun" }) {
                            reminderSettings?.invoke()
                        }

                        // The field home needs an api; a customer without one falls through to
                        // HomeScreen.
                        isCustomer && api != null -> FieldHomeScreen(
                            customer!!,
                            state,
                            visible,
                            api,
                            storage,
                            { id ->
                                returnToWorkspace = false
                                scope.launch { plantings.openDetail(id) }
                            },
                            { kind, fieldId ->
                                workspaceTab = kind
                                workspaceLinked = true
                                workspaceFieldId = fieldId
                                rootScreen = "kelola"
                            },
                            { scope.launch { plantings.refresh() } },
                            { rootScreen = "akun" },
                            selectedFieldId,
                            { selectedFieldId = it },
                        )

                        else -> HomeScreen(
                            state.session!!.user.name,
                            visible,
                            jobs,
                            { id ->
                                returnToWorkspace = false
                                scope.launch { plantings.openDetail(id) }
                            },
                            { scope.launch { plantings.refresh() } },
                            {
                                session.clearFeedback()
                                changingPassword = true
                            },
                            {
                                session.clearFeedback()
                                confirmLogout = true
                            },
                            ::retryReport,
                            state.notice,
                            isCustomer,
                            { url -> ReportThumbnail(url, storage) },
                            if (isCustomer) {
                                { rootScreen = "kelola" }
                            } else {
                                null
                            },
                        )
                    }
                }

                if (showCustomerNav) {
                    // Tapping the current tab does nothing. Opening "kelola" from the bar resets
                    // the workspace to the "fields" tab with no linked field, and returning to
                    // "tanaman" refreshes plantings.
                    CustomerNavigation(if (rootScreen == "notifikasi") "akun" else rootScreen) { target ->
                        if (target != rootScreen) {
                            rootScreen = target
                            if (target == "kelola") {
                                workspaceTab = "fields"
                                workspaceLinked = false
                                workspaceFieldId = null
                            }
                            if (target == "tanaman") {
                                scope.launch { plantings.refresh() }
                            }
                        }
                    }
                }
            }

            // Drawn over the whole surface, outside the Column, and only while signed in, so it
            // disappears once the session becomes null.
            if (confirmLogout && state.session != null) {
                // Without a local queue, the pending count comes from the session.
                val pendingReports = if (queue == null) {
                    session.pendingReports()
                } else {
                    // Counts every job not yet Complete; for example, jobs in Draft, Draft and
                    // Complete give 2.
                    jobs.count { it.stage != QueueStage.Complete }
                }
                LogoutDialog(
                    pendingReports,
                    state.busy,
                    state.error,
                    {
                        // Cancel closes the dialog and clears feedback; confirm only launches
                        // logout.
                        confirmLogout = false
                        session.clearFeedback()
                    },
                    { scope.launch { session.logout() } },
                )
            }
        }
    }
}
