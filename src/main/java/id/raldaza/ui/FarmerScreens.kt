/*
 * Compose screens for the farmer. HomeScreen narrows the plantings with filterHomePlantings, using
 * a search text and a filter key, and puts HomeReportState under each card to show today's report,
 * which ReportPresentation.resolve works out from the queue jobs. DetailScreen shows one
 * planting's report. When the current report job is still in the Draft stage, it also shows that
 * job's photos, video and notes and a submit bar. Both screens sit inside RaldazaStitchTheme, and
 * a DataRefreshBox sends a pull to onRefresh. toneColor and toneTitle turn a ReportTone into a
 * colour and a heading, and fall back to ink and "Laporan" for null or any tone they do not list.
 */
package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import id.raldaza.api.Planting
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.ReportPresentation
import id.raldaza.plantings.ReportTone
import id.raldaza.plantings.ReportUiState
import id.raldaza.plantings.currentReportJob
import id.raldaza.plantings.filterHomePlantings
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.components.DataState
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.components.RaldazaCard
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.theme.RaldazaHeaderShape
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme

// The home filters of filterHomePlantings, with their labels.
private val homeFilters = listOf("all" to "Semua", "pending" to "Perlu dilaporkan", "submitted" to "Terkirim")

/**
 * The farmer's home: the plantings with today's report state, search and filter, pull to refresh,
 * the account menu, and the way to the customer's workspace when [onManage] is given.
 */
@Composable
fun HomeScreen(
    userName: String,
    state: PlantingsState,
    jobs: List<QueueJob>,
    onOpen: (Long) -> Unit,
    onRefresh: () -> Unit,
    onPassword: () -> Unit,
    onLogout: () -> Unit,
    onRetry: (Long) -> Unit,
    notice: String?,
    isCustomer: Boolean,
    thumbnail: @Composable (String) -> Unit,
    onManage: (() -> Unit)?,
) = RaldazaStitchTheme {
    // Keyed on state.epoch, so a new epoch drops the saved search and filter and starts again from
    // an empty query and "all". Within one epoch, rememberSaveable keeps both across configuration
    // changes and process recreation.
    var query by rememberSaveable(state.epoch) { mutableStateOf("") }
    var filter by rememberSaveable(state.epoch) { mutableStateOf("all") }
    // Plain remember, not saveable, so the account menu comes back closed after recreation.
    var menuOpen by remember { mutableStateOf(false) }
    // Worked out again on every recomposition from the plantings, owner, jobs, query and filter,
    // with no memoization. With five plantings and the query "xyz" matching none, this is empty.
    val visible = filterHomePlantings(state.plantings, state.ownerId, jobs, query, filter)
    // Three parts stacked: the header row, the refresh box taking the leftover height, and an
    // optional manage button pinned below it.
    Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
        // The header pads only the top and horizontal safe-drawing insets, so it clears the status
        // bar and cutouts. The bottom inset is not applied here.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RaldazaHeaderShape)
                .background(RaldazaPalette.primary)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .padding(RaldazaSpacing.gutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        ) {
            // weight(1f) gives the greeting column the spare width and pushes the account button
            // to the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                Text("Halo, $userName", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                // Marked as a heading for accessibility. Customers get the garden wording and
                // farmers the plain one.
                Text(
                    if (isCustomer) "Tanaman kebun Anda" else "Tanaman Anda",
                    color = RaldazaPalette.surface,
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.semantics { heading() },
                )
            }
            // The Box anchors the DropdownMenu to the account button, so the menu opens beside it.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    colors = IconButtonDefaults.iconButtonColors(containerColor = RaldazaPalette.stepTodo, contentColor = RaldazaPalette.surface),
                    modifier = Modifier.size(RaldazaSpacing.touch),
                    content = accountIconSlot,
                )
                // Each item closes the menu before calling its callback, so the menu is not left
                // expanded when the callback moves away from this screen.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = changePasswordTextSlot, onClick = {
                        menuOpen = false
                        onPassword()
                    })
                    DropdownMenuItem(text = logoutTextSlot, onClick = {
                        menuOpen = false
                        onLogout()
                    })
                }
            }
        }
        // weight(1f) lets the list fill the space between the header and the manage button.
        // state.loading drives the refresh indicator.
        DataRefreshBox(state.loading, onRefresh, Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(RaldazaSpacing.gutter),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            ) {
                // Fixed string keys keep these rows stable in the LazyColumn. Planting keys are
                // Long ids, so they never clash with these strings.
                notice?.let { text -> item("notice") { InfoBanner(text, BannerType.Info) } }
                // The error row sits above the list and does not hide plantings that are already
                // loaded. Its retry runs the same onRefresh as the pull.
                state.error?.let { error ->
                    item("error") { DataState("Tanaman belum diperbarui", error, true, onRetry = onRefresh) }
                }
                // The search field and filter chips are a list item, so they scroll away with the
                // cards instead of staying pinned.
                item("search") {
                    Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                        // The clear button appears only while the query is non-empty, and tapping
                        // it resets the query to empty.
                        RaldazaInputField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = "Cari tanaman atau lahan",
                            leadingIcon = searchIconSlot,
                            trailingIcon = if (query.isNotEmpty()) {
                                { IconButton({ query = "" }, content = clearSearchIconSlot) }
                            } else {
                                // null leaves the input field with no trailing slot while the
                                // query is empty.
                                null
                            },
                        )
                        // Horizontal scrolling keeps all three chip labels reachable on narrow
                        // screens.
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                            // Each chip writes its key (all, pending or submitted) into filter,
                            // which feeds filterHomePlantings on the next recomposition.
                            homeFilters.forEach { (key, label) ->
                                FilterChip(selected = filter == key, onClick = { filter = key }, label = { Text(label) })
                            }
                        }
                    }
                }
                when {
                    // At most one placeholder is chosen. The skeleton shows only while loading
                    // with nothing loaded yet. "empty" shows when no plantings exist at all.
                    // "none" shows when plantings exist but the query or filter hides every one.
                    state.loading && state.plantings.isEmpty() -> item("loading", content = skeletonItemSlot)
                    state.plantings.isEmpty() -> item("empty") {
                        DataState("Belum ada tanaman", "Tanaman yang ditugaskan kepada Anda akan tampil di sini.")
                    }
                    // Reset restores both the query and the filter to their starting values, so
                    // the whole list shows again.
                    visible.isEmpty() -> item("none") {
                        DataState("Tanaman tidak ditemukan", "Coba kata atau filter lainnya.") {
                            TextButton(onClick = {
                                query = ""
                                filter = "all"
                            }, content = resetSearchTextSlot)
                        }
                    }
                }
                // Card keys come from planting.id, and LazyColumn requires keys to be unique, so
                // visible must not hold two plantings with the same id. The single content type
                // "planting" lets every card reuse the same compositions.
                val card = PlantingItem(visible, onOpen)
                items(
                    visible.size,
                    key = PlantingItemKey({ planting -> planting.id }, visible),
                    contentType = PlantingItemContentType({ "planting" }, visible),
                ) { index ->
                    val planting = visible[index]
                    // Attaching the description to the wrapping Column lets it cover both the card
                    // and the report row under it.
                    Column(
                        Modifier.semantics(properties = PlantingCardDescription(planting)),
                        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                    ) {
                        // The card content is called with this item's LazyItemScope and index, so
                        // it picks the same planting out of visible.
                        card(this@items, index)
                        // Each card resolves its own report from the full job list, not from the
                        // filtered plantings.
                        HomeReportState(planting, ReportPresentation.resolve(planting, jobs), onRetry, thumbnail)
                    }
                }
            }
        }
        // The manage button is added only when onManage is given. It sits outside the refresh box,
        // so it stays visible while the list scrolls.
        onManage?.let { manage ->
            Button(
                onClick = manage,
                modifier = Modifier.fillMaxWidth().padding(RaldazaSpacing.gutter).heightIn(min = RaldazaSpacing.touch),
                content = manageGardenTextSlot,
            )
        }
    }
}

// Today's report of one home card: its day and message, the photo once sent, and the resend.
@Composable
private fun HomeReportState(planting: Planting, report: ReportUiState, onRetry: (Long) -> Unit, thumbnail: @Composable (String) -> Unit) {
    // One row per card: an optional photo, then the day and message taking the spare width, then
    // an optional resend button.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = RaldazaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
    ) {
        // The thumbnail appears only once the report has a photoUrl, clipped to a touch-sized box.
        report.photoUrl?.let { url ->
            Box(Modifier.size(RaldazaSpacing.touch).clip(MaterialTheme.shapes.medium)) { thumbnail(url) }
        }
        Column(Modifier.weight(1f)) {
            Text(report.dayLabel, color = RaldazaPalette.muted, style = MaterialTheme.typography.labelSmall)
            // The message colour follows the tone, so a null tone falls back to ink.
            Text(report.message, color = toneColor(report.tone), style = MaterialTheme.typography.bodyMedium)
        }
        // The onClick object is remembered against onRetry and planting, so it stays the same
        // across recompositions until either one changes.
        if (report.canRetry) {
            OutlinedButton(onClick = remember(onRetry, planting) { PlantingRetryAction(onRetry, planting) }, content = resendReportTextSlot)
        }
    }
}

/**
 * The else branch covers null and any ReportTone not named here, all of which get ink.
 */
private fun toneColor(tone: ReportTone?): Color = when (tone) {
    ReportTone.Due -> RaldazaPalette.warning
    ReportTone.Submitted -> RaldazaPalette.success
    ReportTone.Failed -> RaldazaPalette.danger
    ReportTone.Uploading -> RaldazaPalette.primary
    else -> RaldazaPalette.ink
}

/**
 * Same branch layout as toneColor. Null or unlisted tones get the plain "Laporan" title.
 */
private fun toneTitle(tone: ReportTone?): String = when (tone) {
    ReportTone.Due -> "Laporan hari ini"
    ReportTone.Submitted -> "Laporan terkirim"
    ReportTone.Failed -> "Laporan gagal dikirim"
    ReportTone.Uploading -> "Laporan sedang dikirim"
    else -> "Laporan"
}

/**
 * A planting's report for today, as [ReportPresentation.resolve] describes it: day, tone, message,
 * photo, video, the draft's photos and notes, take photo, record video, retry and submit.
 */
@Composable
fun DetailScreen(
    state: PlantingsState,
    jobs: List<QueueJob>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onPhoto: () -> Unit,
    onVideo: () -> Unit,
    onRetry: () -> Unit,
    onSubmit: (String) -> Unit,
    onRemovePhoto: (Int) -> Unit,
    reportPhoto: @Composable (String) -> Unit,
    thumbnail: @Composable (String) -> Unit,
    submitError: String? = null,
) = RaldazaStitchTheme {
    // detail is null until the planting detail loads, and the list shows a skeleton until then.
    val detail = state.detail
    val report = detail?.let { ReportPresentation.resolve(it, jobs) }
    // Only a current job in the Draft stage counts. Jobs in any other stage leave draft null,
    // which hides the photo strip, video row, notes and submit bar.
    val draft = detail?.let { currentReportJob(it, jobs) }?.takeIf { it.stage == QueueStage.Draft }
    // Keyed on owner, planting id and draft uuid. The draft's saved notes are read only when this
    // key set first appears, so later changes to draft.notes do not overwrite what is being typed.
    // A different draft loads its own notes.
    var notes by rememberSaveable(state.ownerId, detail?.id, draft?.uuid) { mutableStateOf(draft?.notes.orEmpty()) }
    // One dialog slot serves both the report's video URL and a draft video's local path.
    // Dismissing the dialog sets it back to null.
    var videoUrl by remember { mutableStateOf<String?>(null) }
    videoUrl?.let { url -> InAppVideoDialog(url) { videoUrl = null } }
    // Holds the local path of the draft photo opened full screen, or null while no photo dialog is
    // shown.
    var photoPath by remember { mutableStateOf<String?>(null) }
    photoPath?.let { path -> LocalPhotoDialog(path) { photoPath = null } }
    Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
        // The title falls back from the planting name, to the crop type name, to "Tanaman".
        RaldazaTopHeader(detail?.name ?: detail?.crop_type?.name ?: "Tanaman", onBack = onBack) {
            detail?.let { Text(it.field.name, color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium) }
        }
        DataRefreshBox(state.detailLoading, onRefresh, Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(RaldazaSpacing.gutter),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
            ) {
                // The detail error shows even when an older detail is on screen, and its retry
                // runs onRefresh.
                state.detailError?.let { error ->
                    item("error") { DataState("Detail belum diperbarui", error, true, onRetry = onRefresh) }
                }
                // Ending the LazyColumn content here adds nothing else. Past this point the
                // compiler treats detail and report as non-null.
                if (detail == null || report == null) {
                    item("loading", content = skeletonItemSlot)
                    return@LazyColumn
                }
                // Shown when the detail came from the cache, warning that photos are queued and
                // video needs a connection.
                if (state.detailFromCache) item("offline") {
                    InfoBanner("Offline. Foto masuk antrean, lalu dikirim saat terhubung. Video tersedia saat online.", BannerType.Info)
                }
                item("report") {
                    RaldazaCard {
                        Column(Modifier.padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                            Text(report.dayLabel, color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
                            Text(toneTitle(report.tone), color = toneColor(report.tone), style = MaterialTheme.typography.titleMedium)
                            Text(report.message, style = MaterialTheme.typography.bodyMedium)
                            // The percentage is scaled to the 0..1 range the indicator takes, so
                            // 45 becomes 0.45.
                            report.progressPercent?.let { percent ->
                                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                            }
                            report.errorReason?.let { InfoBanner(it, BannerType.Error) }
                            report.photoUrl?.let { url -> reportPhoto(url) }
                            // A 16:9 tile. Tapping it stores the URL in videoUrl, which opens
                            // InAppVideoDialog on the next recomposition.
                            report.videoUrl?.let { url ->
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .clip(MaterialTheme.shapes.large)
                                        .background(RaldazaPalette.primarySubtle)
                                        .clickable(onClickLabel = "Putar video") { videoUrl = url },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    report.videoThumbnailUrl?.let { thumbnail(it) }
                                    // Drawn after the thumbnail in the Box, so the play preview
                                    // sits on top of it.
                                    playVideoPreviewSlot()
                                }
                            }
                            report.videoDurationSec?.let { Text("Durasi video $it detik", color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall) }
                            report.farmerNote?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            report.condition?.let { Text("Kondisi: $it", style = MaterialTheme.typography.bodySmall) }
                            report.conditionNote?.let { Text(it, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                // The strip is added only for a draft with at least one photo. An empty list adds
                // no item.
                draft?.photos?.takeIf { it.isNotEmpty() }?.let { photos ->
                    item("photos") {
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                        ) {
                            // Tapping a photo opens its local path in LocalPhotoDialog. The labels
                            // use photo.sort, not the position in the row.
                            photos.forEach { photo ->
                                Box(
                                    Modifier
                                        .size(RaldazaSpacing.thumbnailHeight)
                                        .clip(MaterialTheme.shapes.large)
                                        .border(RaldazaSpacing.stroke, RaldazaPalette.line, MaterialTheme.shapes.large)
                                        .clickable(onClickLabel = "Lihat foto ${photo.sort}") { photoPath = photo.path },
                                ) {
                                    LocalPhotoThumbnail(photo.path, "Foto draf ${photo.sort}")
                                    // The remove button is hidden once the report's photos are
                                    // locked. onRemovePhoto receives photo.sort, not the list
                                    // index.
                                    if (!report.photoLocked) {
                                        IconButton(
                                            onClick = { onRemovePhoto(photo.sort) },
                                            modifier = Modifier.align(Alignment.TopEnd).size(RaldazaSpacing.touch),
                                        ) {
                                            Icon(
                                                Icons.Outlined.Close,
                                                "Hapus foto ${photo.sort}",
                                                Modifier.clip(CircleShape).background(RaldazaPalette.surface),
                                                tint = RaldazaPalette.danger,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A draft video plays from its local path through the same videoUrl dialog used
                // for the report video.
                draft?.video?.let { video ->
                    item("video") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                            Text("Video terlampir · ${video.durationSeconds} detik", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            TextButton(onClick = { videoUrl = video.path }, content = playPreviewButtonContent)
                        }
                    }
                }
                // onValueChange keeps only the first 1000 characters, so pasting 1200 characters
                // leaves 1000. The notes field is shown only while a draft exists.
                if (draft != null) item("notes") {
                    RaldazaInputField(
                        value = notes,
                        onValueChange = { notes = it.take(1000) },
                        label = "Catatan",
                        placeholder = "Ada cerita apa hari ini?",
                        singleLine = false,
                        minLines = 3,
                    )
                }
                // Each button is gated by its own report flag. The retry here calls onRetry with
                // no id, unlike the home cards.
                item("actions") {
                    Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                        if (report.canTakePhoto) {
                            Button(onClick = onPhoto, modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action), content = takePhotoButtonContent)
                        }
                        if (report.canRecordVideo) {
                            OutlinedButton(
                                onClick = onVideo,
                                modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action),
                                content = recordVideoButtonContent,
                            )
                        }
                        if (report.canRetry) {
                            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth(), content = resendReportTextSlot)
                        }
                    }
                }
            }
        }
        // The submit error appears outside the list, just above the bottom bar, so it stays
        // visible while the list scrolls.
        submitError?.let { InfoBanner(it, BannerType.Error, Modifier.padding(horizontal = RaldazaSpacing.gutter)) }
        if (draft != null) {
            // The bar is enabled only when report is non-null and photoCount is at least 1, so a
            // draft with only a video and no photo cannot be submitted. Submitting passes the
            // current notes text.
            BottomActionBar("Kirimkan Laporan", { onSubmit(notes) }, primaryEnabled = report != null && report.photoCount > 0)
        }
    }
}
