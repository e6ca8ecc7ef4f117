package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import id.raldaza.api.StorageClient
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.ReportPresentation
import id.raldaza.plantings.formatReportDate
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun JournalDetailContent(
    state: PlantingsState,
    queueJobs: List<QueueJob>,
    initialNotes: String?,
    openNoteEditor: Boolean,
    reportMessage: String?,
    onEditingChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSubmitNote: (String) -> Unit,
    onOpenJob: (QueueJob) -> Unit,
    onRetryJob: (QueueJob) -> Unit,
    onDeleteJob: (QueueJob) -> Unit,
    onAddPhoto: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    client: StorageClient,
    onRecordVideo: () -> Unit,
) {
    // Every filter below checks detail, so with no detail all three job collections are empty.
    val detail = state.detail
    // Latest draft of this planting, if any
    val draftJob = queueJobs
        .filter { detail != null && it.plantingId == detail.id && it.stage == QueueStage.Draft }
        .maxByOrNull { it.updatedAt }
    val activeJobs = queueJobs.filter {
        detail != null && it.plantingId == detail.id &&
            it.stage !in listOf(QueueStage.Draft, QueueStage.Complete)
    }
    // Unlike activeJobs, this includes completed jobs, so a submission that finishes quickly is
    // still noticed.
    val sentJobIds = queueJobs
        .filter { detail != null && it.plantingId == detail.id && it.stage != QueueStage.Draft }
        .map { it.uuid }
        .toSet()

    // The baseline starts from the jobs already sent. Keying on owner and planting resets it when
    // either changes, so older jobs never look like a fresh submission.
    var knownJobIds by remember(state.ownerId, detail?.id) { mutableStateOf(sentJobIds) }
    // Keyed on the draft uuid so a newer draft reloads its notes. Draft notes win unless blank,
    // then initialNotes is used, then the empty string.
    var notes by rememberSaveable(state.ownerId, detail?.id, draftJob?.uuid) {
        mutableStateOf(draftJob?.notes.orEmpty().ifBlank { initialNotes.orEmpty() })
    }
    var editing by rememberSaveable(state.ownerId, detail?.id) {
        mutableStateOf(draftJob != null || openNoteEditor)
    }
    var submitting by remember(state.ownerId, detail?.id) { mutableStateOf(false) }
    var showInfo by remember(detail?.id) { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    // Clears the pull flag only once loading stops, so the indicator covers the whole user-started
    // refresh.
    LaunchedEffect(state.detailLoading) {
        if (!state.detailLoading) refreshing = false
    }
    // Any report message, success or error, ends the submitting state so the save button is
    // enabled again.
    LaunchedEffect(reportMessage) {
        if (reportMessage != null) submitting = false
    }
    // A save counts as done only when a non-draft job id appears that was not seen on the previous
    // pass. Then the form clears and the editor closes. The baseline is always updated afterwards,
    // so each new id triggers this once.
    LaunchedEffect(sentJobIds) {
        if (submitting && (sentJobIds - knownJobIds).isNotEmpty()) {
            submitting = false
            notes = ""
            editing = false
            onEditingChange(false)
        }
        knownJobIds = sentJobIds
    }
    // A draft appearing reopens the editor and tells the parent, so an unfinished draft is never
    // left hidden behind the read view.
    LaunchedEffect(draftJob?.uuid) {
        if (draftJob != null && !editing) {
            editing = true
            onEditingChange(true)
        }
    }
    // This sets editing but does not call onEditingChange, unlike the other paths that open the
    // editor.
    LaunchedEffect(openNoteEditor) {
        if (openNoteEditor) editing = true
    }

    val exitEditing: () -> Unit = {
        editing = false
        onEditingChange(false)
    }
    // While editing, system back leaves the editor instead of leaving the screen.
    BackHandler(editing, exitEditing)

    var videoUrl by remember { mutableStateOf<String?>(null) }
    videoUrl?.let { url ->
        InAppVideoDialog(url) { videoUrl = null }
    }
    var photoPath by remember { mutableStateOf<String?>(null) }
    photoPath?.let { path ->
        LocalPhotoDialog(path) { photoPath = null }
    }

    // Reporting is offered only for the statuses "tanam" and "berkembang".
    val canReport = detail != null && detail.can_report &&
        detail.status in listOf("tanam", "berkembang")

    Column(
        Modifier
            .fillMaxSize()
            .background(RaldazaPalette.canvas)
            .imePadding(),
    ) {
        RaldazaTopHeader(
            title = if (editing) "Catat perkembangan" else detail?.name ?: detail?.crop_type?.name ?: "Tanaman",
            onBack = if (editing) exitEditing else onBack,
            actionLabel = if (!editing && detail != null) "Info tanaman" else null,
            onAction = { showInfo = true },
            actionIcon = Icons.Rounded.Info,
        ) {
            if (detail != null) {
                Text(
                    if (editing) {
                        "${detail.name ?: detail.crop_type.name} \u00b7 ${treatmentName(detail.category, detail.treatment)}"
                    } else {
                        detail.field.name
                    },
                    color = RaldazaPalette.headerSubtext,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The spinner shows only when the user pulled and loading is still in progress. Loading
        // started elsewhere shows no spinner.
        DataRefreshBox(
            refreshing && state.detailLoading,
            {
                refreshing = true
                onRefresh()
            },
            Modifier.weight(1f),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(RaldazaSpacing.gutter),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
            ) {
                journalDetailItems(
                    state = state,
                    detail = detail,
                    canReport = canReport,
                    activeJobs = activeJobs,
                    onRefresh = onRefresh,
                    editing = editing,
                    queueJobs = queueJobs,
                    reportMessage = reportMessage,
                    notes = notes,
                    onNotesChange = { notes = it },
                    draftJob = draftJob,
                    submitting = submitting,
                    onOpenJob = onOpenJob,
                    onRetryJob = onRetryJob,
                    onShowPhoto = { photoPath = it },
                    onDeleteJob = onDeleteJob,
                    onAddPhoto = onAddPhoto,
                    onPlayVideo = { videoUrl = it },
                    onRemovePhoto = onRemovePhoto,
                    client = client,
                    onRecordVideo = onRecordVideo,
                )
            }
        }
        if (canReport) {
            // canReport is only true when detail is non-null.
            val report = ReportPresentation.resolve(detail!!, queueJobs)
            // While editing, saving needs notes, at least one photo, or a draft video. Outside
            // editing the button only opens the editor. It stays disabled while submitting.
            BottomActionBar(
                if (editing) "Simpan catatan" else "Catat perkembangan",
                {
                    if (editing) {
                        submitting = true
                        onSubmitNote(notes)
                    } else {
                        editing = true
                        onEditingChange(true)
                    }
                },
                enabled = !submitting &&
                    (!editing || notes.isNotBlank() || report.photoCount > 0 || draftJob?.video != null),
                loading = submitting,
            )
        }
    }

    if (showInfo && detail != null) {
        ModalBottomSheet(
            onDismissRequest = { showInfo = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(RaldazaSpacing.gutter),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
            ) {
                Text("Info tanaman", style = MaterialTheme.typography.titleLarge)
                Text(detail.name ?: detail.crop_type.name, style = MaterialTheme.typography.titleMedium)
                Text("Jenis: ${detail.crop_type.name}")
                Text("Perlakuan: ${treatmentName(detail.category, detail.treatment)}")
                Text("Tahap: ${detail.status.replaceFirstChar { it.uppercase() }}")
                // Keeps the text after the first ", " of the formatted date. If formatting throws,
                // the raw date string is shown.
                detail.start_date?.let { date ->
                    Text("Mulai ditanam: ${runCatching { formatReportDate(date).substringAfter(", ") }.getOrDefault(date)}")
                }
                detail.harvest_days?.let { days ->
                    Text("Estimasi panen: $days hari sejak ditanam")
                }
                detail.area_m2?.let { area ->
                    Text("Luas blok: $area m\u00b2")
                }
                if (detail.preparation_fertilizers.isNotEmpty()) {
                    Text("Pupuk persiapan", style = MaterialTheme.typography.titleMedium)
                    for (fertilizer in detail.preparation_fertilizers) {
                        Text(fertilizer.name)
                        fertilizer.notes?.let { Text(it) }
                    }
                }
                detail.notes?.let { Text(it) }
                TextButton(onClick = { showInfo = false }) {
                    Text("Tutup")
                }
            }
        }
    }
}
