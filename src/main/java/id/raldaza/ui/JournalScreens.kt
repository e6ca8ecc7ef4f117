/*
 * Builds the journal screens in Compose: a field home that lists the customer's fields or one
 * field's plantings, and a planting detail with a note composer, a queue of pending uploads and a
 * growth timeline of synced reports. The field home reads CustomerController's state flow and
 * falls back to cached PlantingsState rows when the customer load failed with no fields. The
 * detail screen splits the queue jobs into this planting's draft, active and sent jobs, and keeps
 * notes, editing and submitting state keyed by owner and planting. It closes the composer once a
 * new sent job id appears after a submit. Lazy-list builder functions turn these values into
 * items, and journalDetailItems wraps plain values in ForwardingState so the MutableState-based
 * composables can read them and send writes back. Small MutableState getters and setters, plus
 * thin composable wrappers, connect the builders to the cards.
 */
package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.raldaza.api.Field
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.Planting
import id.raldaza.api.RaldazaApi
import id.raldaza.api.Report
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.ReportPresentation
import id.raldaza.plantings.formatReportDate
import id.raldaza.plantings.journalAge
import id.raldaza.plantings.journalDay
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueueStage
import id.raldaza.queue.QueuedPhoto
import id.raldaza.queue.QueuedVideo
import id.raldaza.session.SessionState
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.components.DataState
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import id.raldaza.ui.theme.RaldazaHeaderShape
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Journal home screen: lists the farmer's fields, or the plantings of the selected field,
// and wires the add, open and refresh actions.
@Composable
fun FieldHomeScreen(
    controller: CustomerController,
    session: SessionState,
    state: PlantingsState,
    api: RaldazaApi,
    storage: StorageClient,
    onOpen: (Long) -> Unit,
    onAdd: (String, Long?) -> Unit,
    onRefresh: () -> Unit,
    onAccount: (() -> Unit)? = null,
    selectedFieldId: Long? = null,
    onSelectField: ((Long?) -> Unit)? = null
) {
    // Everything below is composed inside the app theme. The comparison branch leaves this lambda
    // through return@RaldazaStitchTheme, so while comparing, the header, the list and the add
    // button are not composed at all.
    RaldazaStitchTheme {
        // collectAsState holds the controller's latest state and recomposes this screen whenever
        // the flow emits.
        val raw by controller.state.collectAsState()
        // Customer data of another user or an older session is replaced by a loading state.
        val customer = if (raw.ownerId == session.session?.user?.id && raw.epoch == session.epoch) raw else CustomerState(busy = true)
        // Uploads and refreshes started from click handlers run on this scope, which Compose
        // cancels when the screen leaves composition.
        val scope = rememberCoroutineScope()
        // The local selection is saveable, so it survives configuration changes. Because it is
        // keyed by session.epoch, a new session epoch resets it to null (the field list).
        var localFieldId by rememberSaveable(session.epoch) { mutableStateOf<Long?>(null) }
        // When the caller passes selectedFieldId, that value wins and localFieldId is ignored. The
        // local value only matters when the caller hoists nothing.
        val fieldId = selectedFieldId ?: localFieldId
        // Every selection change on this screen goes through select: back navigation, field taps,
        // the return card and openLatestPlanting. It writes to the caller's callback when one is
        // given, otherwise to the local state.
        val select: (Long?) -> Unit = { id ->
            if (onSelectField != null) {
                onSelectField(id)
            } else {
                localFieldId = id
            }
        }
        // The photo error and the photo menu are plain remembers keyed by fieldId, so switching
        // fields clears both.
        var photoError by remember(fieldId) { mutableStateOf<String?>(null) }
        var photoMenu by remember(fieldId) { mutableStateOf(false) }
        // comparing is keyed by fieldId, so selecting another field or returning to the list
        // leaves comparison mode.
        var comparing by rememberSaveable(fieldId) { mutableStateOf(false) }
        // The query is keyed only by the session epoch. It therefore survives field switches and
        // is shared by the field search and the planting search. That is why the return card
        // clears it explicitly.
        var query by rememberSaveable(session.epoch) { mutableStateOf("") }
        // Filters use the trimmed text, so "  cabai " matches the same names as "cabai". The text
        // fields still show, and test emptiness on, the untrimmed query.
        val search = query.trim()
        // field is null when nothing is selected, and also when the selected id exists only among
        // the cached offline fields.
        val field = customer.fields.firstOrNull { field -> fieldId == field.id }
        // Only live customer plantings are counted here. Cached rows are read separately through
        // state.plantings.
        val fieldPlantings = customer.plantings.filter { planting -> fieldId == planting.field_id }
        // Both the flag and at least two plantings are needed. If a refresh leaves one planting,
        // comparison turns false while comparing stays true, and the normal list shows again.
        val comparison = comparing && fieldPlantings.size >= 2
        // Offline mode needs all three: a customer load error, no live fields, and a
        // PlantingsState that came from the cache. With live fields present, cached rows are never
        // mixed in.
        val cached = customer.error != null && customer.fields.isEmpty() && state.fromCache
        // Cached planting rows carry their field, so the offline field list is rebuilt from them.
        // For example, rows for fields 4, 4 and 9 give two entries, 4 and 9, keeping the first
        // row's field object for 4.
        val offline = if (cached) state.plantings.map { row -> row.field }.distinctBy { field -> field.id } else emptyList()
        // Not keyed by field, so a picker that is still active keeps the flag set across field
        // switches. FieldDetailCard uses it to disable the photo button and show a progress bar.
        var photoPicking by remember { mutableStateOf(false) }
        // The three callbacks receive the picked bytes, an error message, and the picker's active
        // flag, in that order.
        val pickPhoto = rememberFieldPhotoPicker(
            { bytes ->
                fieldId?.let { id ->
                    photoError = null
                    // The upload needs a selected field id. With no field selected the picked
                    // bytes are dropped. The previous error is cleared before the upload starts.
                    scope.launch { controller.uploadFieldPhoto(id, bytes) }
                }
            },
            { message -> photoError = message },
            { active -> photoPicking = active },
        )
        // The customer data is refreshed when the screen first composes and again for each new
        // session epoch. Selecting a field does not trigger a refresh.
        LaunchedEffect(session.epoch) { controller.refresh() }
        // Back works in two steps. With field 5 selected and comparison on, the first back returns
        // to field 5's planting list, and the second clears the selection and shows the field
        // list.
        val goBack: () -> Unit = {
            if (comparison) {
                comparing = false
            } else {
                select(null)
            }
        }
        // The handler is active only while a field is selected. On the field list, back falls
        // through to whatever outer handler or system behaviour applies.
        BackHandler(enabled = fieldId != null, onBack = goBack)
        // The comparison screen needs a live field and a session token. For a cached-only field it
        // cannot open, and the ordinary planting list is shown instead.
        if (comparison && field != null && session.session != null) {
            // The timezone is borrowed from any cached planting row in the same field. If no such
            // row is cached, it is null.
            val cachedPlanting = state.plantings.firstOrNull { planting -> planting.field.id == field.id }
            JournalComparisonScreen(fieldPlantings, field, session.session.token, cachedPlanting?.timezone, api, storage, goBack, onOpen)
            return@RaldazaStitchTheme
        }
        Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
            // Without a selection the header is a greeting with the account button. With a
            // selection it is a top header whose back action is goBack.
            if (fieldId == null) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RaldazaHeaderShape)
                        .background(RaldazaPalette.primary)
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                        )
                        .padding(RaldazaSpacing.gutter),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                            // When the session has no user or no name, the greeting is just "Halo,
                            // " with nothing after it.
                            Text("Halo, " + (session.session?.user?.name ?: ""), color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                            Text("Kebun Anda", color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                        }
                        // The account button is composed only when the caller supplies onAccount.
                        onAccount?.let { action ->
                            IconButton(
                                onClick = action,
                                colors = IconButtonDefaults.iconButtonColors(containerColor = RaldazaPalette.stepTodo, contentColor = RaldazaPalette.surface),
                                modifier = Modifier.size(RaldazaSpacing.touch),
                            ) { Icon(Icons.Rounded.Person, null) }
                        }
                    }
                }
            } else {
                // The title tries the live field name first, then a cached field with the same id,
                // then the generic "Lahan Anda".
                val title = field?.name ?: offline.firstOrNull { row -> row.id == fieldId }?.name ?: "Lahan Anda"
                RaldazaTopHeader(title, onBack = goBack) {
                    // Offline, the count comes from cached rows. For example, three cached rows
                    // whose field.id equals fieldId give "3 tanaman". Online, it is the size of
                    // fieldPlantings.
                    val count = if (cached) state.plantings.count { row -> row.field.id == fieldId } else fieldPlantings.size
                    Text("$count tanaman", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Pull-to-refresh state: set true when the pull starts and reset in finally, so
                // even a throwing controller.refresh() stops the indicator.
                var refreshing by remember { mutableStateOf(false) }
                DataRefreshBox(refreshing, {
                    refreshing = true
                    // The caller's onRefresh runs synchronously before the controller refresh is
                    // launched. The indicator only tracks the controller refresh.
                    onRefresh()
                    scope.launch {
                        try {
                            controller.refresh()
                        } finally {
                            refreshing = false
                        }
                    }
                }, Modifier.fillMaxSize()) {
                    // The extra bottom padding (action height plus two gutters) lets the last card
                    // scroll clear of the floating add button.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = RaldazaSpacing.gutter,
                            top = RaldazaSpacing.gutter,
                            end = RaldazaSpacing.gutter,
                            bottom = RaldazaSpacing.action + RaldazaSpacing.gutter * 2,
                        ),
                        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                    ) {
                        // Opens the field's planting with the latest start date.
                        val openLatestPlanting: (Long) -> Unit = lambda@ { id ->
                            val row = customer.plantings
                                .filter { item -> item.field_id == id }
                                .maxWithOrNull(compareBy({ item -> item.start_date }, { item -> item.id }))
                                ?: return@lambda
                            // Selection happens before opening, so the screen's selected field
                            // already matches the opened planting. Ties on start_date are broken
                            // by id: for equal dates, ids 11 and 14 pick 14. compareBy ranks a
                            // null start_date below any date. A field with no plantings returns
                            // early without selecting.
                            select(id)
                            onOpen(row.id)
                        }
                        // The let body ends with items(), which returns Unit, not null. So the
                        // Elvis fallback to customerHomeFieldList runs only when field itself is
                        // null: no selection, or a selected id found only offline.
                        field?.let { active ->
                            val visible = fieldPlantings.filter { item ->
                                search.isEmpty() || item.displayName.contains(search, true)
                            }
                            // The fixed key "detail" keeps this header item's state stable while
                            // the planting items below change.
                            item("detail") {
                                Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                                    FieldDetailCard(
                                        active,
                                        storage,
                                        photoBusy = photoPicking,
                                        photoError = photoError,
                                        menuOpen = photoMenu,
                                        onMenuChange = { photoMenu = it },
                                        onPickPhoto = pickPhoto,
                                    )
                                    // The compare button appears only with more than one planting.
                                    // It is disabled while the customer data is busy, while
                                    // showing cached data, or when comparison is already active.
                                    if (fieldPlantings.size > 1) Button(
                                        onClick = { comparing = true },
                                        enabled = !customer.busy && !cached && !comparison,
                                        modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch),
                                    ) { Text("Bandingkan tanaman") }
                                    // Returning to the list also clears the query, so the field
                                    // list does not open filtered by a planting search.
                                    ClickableCard("Kembali ke daftar kebun") {
                                        query = ""
                                        select(null)
                                    }
                                    RaldazaTextField(
                                        query,
                                        { query = it },
                                        "Cari tanaman aktif",
                                        "Cari tanaman aktif",
                                        trailing = {
                                            if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(Icons.Rounded.Close, "Hapus pencarian") }
                                        },
                                    )
                                    // The same message covers a field with no plantings and a
                                    // search that matched none.
                                    if (visible.isEmpty()) ScreenMessage("Belum ada tanaman di lahan ini")
                                }
                            }
                            // Cards are keyed by planting id. Each card's timezone is looked up
                            // among cached PlantingsState rows with the same id, and is null when
                            // that planting is not cached.
                            items(visible, key = { item -> item.id }) { item ->
                                PlantingResultCard(
                                    item,
                                    field,
                                    state.plantings.firstOrNull { row -> row.id == item.id }?.timezone,
                                    storage,
                                    onOpen,
                                )
                            }
                        } ?: customerHomeFieldList(
                            plantings = customer.plantings,
                            onSelectField = select,
                            query = query,
                            fields = customer.fields,
                            selectedFieldId = fieldId,
                            storage = storage,
                            search = search,
                            onSearchChange = { query = it },
                            offlineFields = offline,
                            offlinePlantings = if (cached) state.plantings else emptyList(),
                            onOpenLatestPlanting = openLatestPlanting,
                            action = customer.action,
                            disabled = customer.busy || cached,
                            onRetry = { scope.launch { controller.refresh() } },
                            onOpen = onOpen,
                        )
                    }
                }
                // The add button is hidden while busy, offline or comparing. It is also hidden
                // when a selected id has no live field, for example a cached-only field, so
                // plantings cannot be added to it.
                if (!customer.busy && !cached && !comparison && (fieldId == null || field != null)) {
                    ExtendedFloatingActionButton(
                        text = { Text(if (fieldId == null) "Tambah lahan" else "Tambah tanaman") },
                        icon = { Icon(Icons.Rounded.Add, null) },
                        onClick = { openAddScreen(onAdd, fieldId) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(RaldazaSpacing.gutter).semantics {
                            // The accessibility description repeats the visible label for each
                            // mode.
                            contentDescription = if (fieldId == null) "Tambah lahan" else "Tambah tanaman"
                        },
                        containerColor = RaldazaPalette.primary,
                        contentColor = RaldazaPalette.surface,
                    )
                }
            }
        }
    }
}

/**
 * Each of these small helpers only reads or writes the value of the MutableState passed to it.
 */
private fun readFieldHomeLong(s: MutableState<Long?>): Long? = s.value

private fun readFieldHomeText(s: MutableState<String>): String = s.value

private fun readFieldHomeToggle(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeToggle(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeFlag(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeFlag(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeInput(s: MutableState<String>): String = s.value

private fun readFieldHomeDialog(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeDialog(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

/**
 * The stored error is cleared first in every case. The upload is launched only when a farm id is
 * known, so with a null id the picked bytes are discarded.
 */
private fun onCoverPicked(
    lastFarmId: Long?,
    coverError: MutableState<String?>,
    scope: CoroutineScope,
    controller: CustomerController,
    bytes: ByteArray,
) {
    coverError.value = null
    lastFarmId?.let { farmId -> scope.launch { chooseCover(controller, farmId, bytes) } }
}

private fun confirmOrDismiss(
    imageMissing: Boolean,
    onNavigateFarm: (Long?) -> Unit,
    showImageRequired: MutableState<Boolean>,
) {
    // When the image is missing, this only lowers the image-required flag and stays put. Otherwise
    // it navigates with a null farm id.
    if (imageMissing) writeFieldHomeFlag(showImageRequired, false) else onNavigateFarm(null)
}

// Customers see only the plantings of the selected farm; otherwise the given list is counted.
@Composable
private fun ColumnScope.plantingCountHeader(isCustomer: Boolean, ps: PlantingsState, plantings: List<Planting>, lastFarmId: Long?) {
    // Example: for a customer with lastFarmId 5 and cached rows in fields 5, 5 and 8, this shows
    // "2 tanaman", whatever the size of plantings.
    val count = if (isCustomer) ps.plantings.count { it.field.id == lastFarmId } else plantings.size
    Text("$count tanaman", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
}

internal fun writeFieldHomeSaving(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeSaving(s: MutableState<Boolean>): Boolean = s.value

/**
 * saving is set true before the coroutine starts, so the UI reflects it at once. saveCustomer
 * lowers it again in its finally block.
 */
private fun onSaveClicked(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    controller: CustomerController,
    onDone: () -> Unit,
) {
    writeFieldHomeSaving(saving, true)
    scope.launch { saveCustomer(controller, onDone, saving) }
}

// Lazy list content of the field home screen: error and busy notices; without a chosen field the
// search field, the live and cached field lists and a not-found notice; with a chosen field its
// details and plantings, otherwise the cached plantings of the chosen field id.
private fun fieldHomeLazyContent(
    state: CustomerState,
    selectedFieldId: Long?,
    showPlantings: Boolean,
    cachedFields: List<Field>,
    searchQuery: String,
    selectedField: ManagedField?,
    showNewPlanting: Boolean,
    fieldPlantings: List<ManagedPlanting>,
    plantingsState: PlantingsState,
    scope: CoroutineScope,
    controller: CustomerController,
    fieldSearch: MutableState<String>,
    onSelectField: (Long) -> Unit,
    storageClient: StorageClient,
    detailsExpanded: MutableState<Boolean>,
    onChangePhoto: () -> Unit,
    photoUploading: MutableState<Boolean>,
    creatingPlanting: MutableState<Boolean>,
    onSelectPlanting: (Long) -> Unit,
    usePlantingFlow: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    // A load error, when present, is the first list item, ahead of everything else.
    state.error?.let { error ->
        listScope.item { showError(error, scope, controller, this) }
    }
        // The loading card appears only while busy with no fields yet. A refresh over already
        // loaded fields shows no card.
        if (state.busy && state.fields.isEmpty()) listScope.item { DataState(
            title = "Memuat lahan",
            message = "Mohon tunggu.",
        ) }
        // With no selected field the list is the search box and heading, then live and cached
        // fields, then a not-found notice if needed.
        if (selectedFieldId == null) {
            listScope.item {
                OutlinedTextField(
                    value = readText(fieldSearch),
                    onValueChange = { writeText(fieldSearch, it) },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Cari lahan" },
                    placeholder = { Text("Cari nama lahan") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedContainerColor = RaldazaPalette.surface,
                        unfocusedBorderColor = RaldazaPalette.outlineStrong,
                    ),
                )
                Text(
                    text = "Lahan saya",
                    modifier = Modifier.padding(top = RaldazaSpacing.gutter, bottom = RaldazaSpacing.xs).semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The empty-farm card needs the load to be finished, no live fields, and showPlantings
            // false.
            if (!state.busy && state.fields.isEmpty() && !showPlantings) listScope.item { DataState(title = "Belum ada lahan", message = "Tambahkan lahan baru.") }
            val query = searchQuery
            // The query is used untrimmed here. An empty query matches every name, because
            // contains("") is true.
            val matchingLiveFields = state.fields.filter { it.name.contains(query, ignoreCase = true) }
            listScope.items(matchingLiveFields, key = { it.id }) { field -> fieldHomeFieldItem(field = field, state = state, onSelectField = onSelectField, storageClient = storageClient) }
            val matchingCachedFields = cachedFields.filter { it.name.contains(query, ignoreCase = true) }
            // Cached fields get a "cached-" key prefix, so a field id present in both lists does
            // not give two items the same key, which LazyColumn rejects.
            listScope.items(matchingCachedFields, key = { "cached-${it.id}" }) { fieldHomeCachedItem(field = it, onSelectField = onSelectField) }
            // The not-found notice needs a non-empty query with no match in either list. Its
            // button clears the search state.
            if (query.isNotEmpty()) {
                val hasLiveMatch = matchingLiveFields.isNotEmpty()
                val hasCachedMatch = matchingCachedFields.isNotEmpty()
                if (!hasLiveMatch && !hasCachedMatch) {
                    listScope.item {
                        DataState(
                            title = "Lahan tidak ditemukan",
                            message = "Coba nama lahan lainnya.",
                        ) {
                            TextButton(onClick = { writeText(fieldSearch, "") }) {
                                Text("Bersihkan")
                            }
                        }
                    }
                }
            }
        } else {
            val field = selectedField
            if (field != null) {
                // While a new planting is being created, the field details and the planting list
                // are left out.
                if (!showNewPlanting) {
                    listScope.item {
                        showField(detailsExpanded, field, onChangePhoto, state, storageClient, photoUploading, creatingPlanting, this)
                    }
                    // This text appears only when the selected live field has no plantings.
                    if (fieldPlantings.isEmpty()) listScope.item { Text("Belum ada penanaman") }
                    listScope.items(fieldPlantings, key = { it.id }) { planting ->
                        fieldHomePlantingItem(
                            planting = planting,
                            onSelectPlanting = onSelectPlanting,
                            plantingsState = plantingsState,
                            storageClient = storageClient,
                        )
                    }
                }
                // This button is added whenever the field has two or more plantings, even while
                // showNewPlanting hides the list. Tapping it sets usePlantingFlow.
                if (fieldPlantings.size >= 2) listScope.item {
                        OutlinedButton(onClick = { setFlag(usePlantingFlow, true) }) {
                        Text("Tambah penanaman")
                    }
                }
            } else if (showPlantings) {
                    // When the selected id has no live field, the cached planting rows for that id
                    // are listed instead.
                    val cachedPlantingsForField = plantingsState.plantings.filter { it.field.id == selectedFieldId && selectedFieldId != null }
                    listScope.items(cachedPlantingsForField, key = { it.id }) { planting ->
                        fieldHomePlantingOfFieldItem(planting = planting, onSelectPlanting = onSelectPlanting)
                    }
            }
        }
}

/**
 * Wraps DataState for the field load error. The retry relaunches controller.refresh on the given
 * scope.
 */
@Composable
private fun LazyItemScope.FieldLoadErrorState(
    errorMessage: String,
    scope: CoroutineScope,
    controller: CustomerController,
) {
    DataState(
        title = "Data kebun belum diperbarui",
        message = errorMessage,
        true,
        onRetry = remember(scope, controller) {
            fun() {
                scope.launch { controller.refresh() }
            }
        },
    )
}

/**
 * Shows a toggle button, and when expanded, the field's photo, texts, a photo change button and
 * any photo error.
 */
@Composable
private fun LazyItemScope.ExpandableFieldDetails(
    detailsExpanded: MutableState<Boolean>,
    field: ManagedField,
    onChangePhoto: () -> Unit,
    customerState: CustomerState,
    client: StorageClient,
    uploadingState: MutableState<Boolean>,
    photoErrorState: MutableState<String?>,
) {
    TextButton(
        onClick = remember(detailsExpanded) {
            fun() {
                setDetailsExpanded(
                    detailsExpanded,
                    !isDetailsExpanded(detailsExpanded),
                )
            }
        },
    ) {
        Text(if (isDetailsExpanded(detailsExpanded)) "Tutup detail lahan" else "Detail lahan")
    }
    // Photo, description and village are shown only when present. Each missing one simply drops
    // out of the column.
    if (isDetailsExpanded(detailsExpanded)) {
        Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            field.photo_url?.let { JournalImage(it, client, description = "Foto ${field.name}") }
            field.description?.let { Text(it) }
            field.village_name?.let { Text(it, color = RaldazaPalette.mutedStrong) }
            // The photo button is disabled while the customer data is busy or a photo upload is
            // running. Its label depends on whether the field already has a photo.
            TextButton(
                onClick = onChangePhoto,
                enabled = !customerState.busy && !isPhotoUploading(uploadingState),
            ) {
                Text(
                    if (field.photo_url == null) {
                        "Tambah foto lahan"
                    } else {
                        "Ganti foto lahan"
                    },
                )
            }
            readPhotoError(photoErrorState)?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

// Without a selected field the "fields" tab opens, otherwise "plantings" for that field.
private fun openAddScreen(
    navigate: (String, Long?) -> Unit,
    fieldId: Long?,
) {
    // Example: fieldId 12 gives navigate("plantings", 12). A null fieldId gives navigate("fields",
    // null).
    navigate(if (fieldId == null) "fields" else "plantings", fieldId)
}

/**
 * The organic and booster categories ignore the treatment text. Any other category shows the
 * treatment, or "Perlakuan lainnya" when the treatment is null.
 */
fun treatmentName(category: String, treatment: String?): String =
    when (category) {
        "organic" -> "Organik"
        "booster" -> "Booster"
        else -> treatment ?: "Perlakuan lainnya"
    }

// The GardenCard composable draws an outlined card with an artwork slot, a title and subtitle,
// and a footer action row.
@Composable
internal fun GardenCard(title: String, subtitle: String, action: String, onClick: () -> Unit, artwork: @Composable () -> Unit) {
    // The whole card is the click target. The footer row only repeats the action as text with an
    // arrow.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.outlinedCardColors(containerColor = RaldazaPalette.surface),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.line),
    ) {
        Row(
            modifier = Modifier.padding(RaldazaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        ) {
            // The artwork tile is the touch size plus xl on each side, clipped, with a subtle
            // success background behind the caller's artwork.
            Box(
                modifier = Modifier
                    .size(RaldazaSpacing.touch + RaldazaSpacing.xl)
                    .clip(MaterialTheme.shapes.large)
                    .background(RaldazaPalette.successSubtle),
                contentAlignment = Alignment.Center,
            ) { artwork() }
            // The text column takes the remaining width through weight(1f), so long titles wrap
            // instead of pushing the artwork.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = RaldazaPalette.mutedStrong)
            }
        }
        // The footer is at least touch height, so the action label keeps a comfortable tap height
        // even though the whole card is clickable.
        Row(
            modifier = Modifier.fillMaxWidth().background(RaldazaPalette.primarySubtle).heightIn(min = RaldazaSpacing.touch).padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        ) {
            Text(action, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = RaldazaPalette.primary)
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.badgeIcon), tint = RaldazaPalette.primary)
        }
    }
}

// Journal photo card: a thumbnail with an expand badge; tapping it opens the full-size photo dialog.
@Composable fun JournalImage(
    url: String,
    storage: StorageClient,
    description: String = "Foto perkembangan tanaman",
    fixedHeight: Dp? = null,
) {
    // Keyed by url, so a new image URL starts with the full-size dialog closed.
    var showFullscreen by remember(url) { mutableStateOf(false) }
    val shape = MaterialTheme.shapes.large
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fixedHeight != null) Modifier.height(fixedHeight) else Modifier.aspectRatio(4f / 3f))
            .clip(shape)
            .background(RaldazaPalette.primarySubtle)
            .clickable(onClickLabel = "Buka foto utuh") { showFullscreen = true },
        contentAlignment = Alignment.Center,
    ) {
        // The thumbnail loads through the storage client. The expand badge sits on top of it in
        // the bottom-right corner.
        ReportThumbnail(url, storage, description)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(RaldazaSpacing.sm)
                .clip(MaterialTheme.shapes.small)
                .background(RaldazaPalette.surface)
                .padding(RaldazaSpacing.sm),
        ) {
            Icon(Icons.Rounded.OpenInFull, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.chipIcon), tint = RaldazaPalette.primary)
        }
    }
    // The dialog is composed outside the clipped box, and its dismiss callback closes it again.
    if (showFullscreen) ReportPhotoDialog(url, storage) { showFullscreen = false }
}

// Formats the report's journal day, appending the local recording time when a timezone is known.
fun journalDate(report: Report, timezone: String?): String = try {
        // Any failure in parsing the instant or resolving the timezone becomes null, and so does a
        // missing timestamp or timezone. The label then shows only the date, without a time.
        val localTime: LocalDateTime? = runCatching {
            report.recorded_at?.let { timestamp ->
                timezone?.let { Instant.parse(timestamp).toLocalDateTime(TimeZone.of(it)) }
            }
        }.getOrNull()
        // If journalDay returns null, requireNotNull throws. The outer catch turns that, and any
        // formatting failure, into "Tanggal belum tersedia".
        val displayDate = requireNotNull(journalDay(report, timezone)).toString()
        // Everything up to the first ", " is dropped. When the formatted date contains no ", ",
        // substringAfter returns the whole string.
        val baseLabel = formatReportDate(displayDate).substringAfter(", ")
        // Hours and minutes are padded to two digits. For example, 7:05 renders as "07:05", giving
        // "<date> · 07:05".
        if (localTime != null) {
            "$baseLabel · ${localTime.hour.toString().padStart(2, '0')}:${localTime.minute.toString().padStart(2, '0')}"
        } else baseLabel
    } catch (_: Throwable) {
        "Tanggal belum tersedia"
    }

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
    onDiscard: (String) -> Unit = {},
) = RaldazaStitchTheme {
    // Every argument is passed by name, so its order differs from the signature without effect.
    // The defaults are settled here: no submit error, a null onRemoveVideo and a no-op
    // onComposingChanged reach JournalDetailContent, composed inside RaldazaStitchTheme.
    JournalDetailContent(state = state, queueJobs = jobs, initialNotes = initialNotes, openNoteEditor = initialComposing, reportMessage = submitError, onEditingChange = onComposingChanged, onBack = onBack, onRefresh = onRefresh, onSubmitNote = onSubmit, onAddPhoto = onPhoto, onRecordVideo = onVideo, onRemovePhoto = onRemovePhoto, onRemoveVideo = onRemoveVideo, onRetryJob = { job -> onRetry(job.uuid) }, onDeleteJob = { job -> onDiscard(job.uuid) }, onOpenJob = {}, client = storage, onLoadMore = onLoadMore)
}

/**
 * Turns the queue jobs into this planting's draft, pending and sent views, keeps the composer
 * state, and lays out the header, list, bottom bar and info sheet.
 */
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
    onAddPhoto: (String) -> Unit,
    onRemovePhoto: (Int) -> Unit,
    client: StorageClient,
    onRecordVideo: (String) -> Unit,
    onRemoveVideo: (() -> Unit)?,
    onLoadMore: () -> Unit,
) {
    // Until the detail loads, detail is null. Every job filter below then matches nothing, so the
    // draft is null and the job lists and id set are empty.
    val detail = state.detail
    // Latest draft of this planting, if any
    val draftJob = queueJobs
        .filter { detail != null && it.plantingId == detail.id && it.stage == QueueStage.Draft }
        .maxByOrNull { it.updatedAt }
    // Pending cards cover this planting's jobs that are past drafting but not complete, so an
    // upload waiting or failing still shows here.
    val activeJobs = queueJobs.filter {
        detail != null && it.plantingId == detail.id &&
            it.stage !in listOf(QueueStage.Draft, QueueStage.Complete)
    }
    // Every non-draft job id, completed ones included. Its growth is how a finished submit is
    // detected below.
    val sentJobIds = queueJobs
        .filter { detail != null && it.plantingId == detail.id && it.stage != QueueStage.Draft }
        .map { it.uuid }
        .toSet()

    // The baseline of known sent ids is taken once per owner and planting. Ids already sent before
    // a submit therefore never count as new.
    var knownJobIds by remember(state.ownerId, detail?.id) { mutableStateOf(sentJobIds) }
    // Notes reload when the owner, the planting or the draft uuid changes. Draft notes win, and
    // blank draft notes (or no draft) fall back to initialNotes, then to an empty string.
    var notes by rememberSaveable(state.ownerId, detail?.id, draftJob?.uuid) {
        mutableStateOf(draftJob?.notes.orEmpty().ifBlank { initialNotes.orEmpty() })
    }
    // The composer opens from the start when a draft exists or the caller asks for it.
    var editing by rememberSaveable(state.ownerId, detail?.id) {
        mutableStateOf(draftJob != null || openNoteEditor)
    }
    // submitting is a plain remember, not saveable, so it is false again after the state is
    // recreated.
    var submitting by remember(state.ownerId, detail?.id) { mutableStateOf(false) }
    var showInfo by remember(detail?.id) { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    // This effect runs on every change of detailLoading, so any finished load clears the
    // pull-to-refresh flag.
    LaunchedEffect(state.detailLoading) {
        if (!state.detailLoading) refreshing = false
    }
    LaunchedEffect(reportMessage) {
        // Any non-null report message ends the submitting state, so the save button is enabled
        // again and the message can be read.
        if (reportMessage != null) submitting = false
    }
    LaunchedEffect(sentJobIds) {
        // Example: known ids {a} and, after a submit, sent ids {a, b}. The difference {b} is
        // non-empty, so the notes are cleared and the composer closes. Without an active submit
        // nothing closes.
        if (submitting && (sentJobIds - knownJobIds).isNotEmpty()) {
            submitting = false
            notes = ""
            editing = false
            onEditingChange(false)
        }
        // The baseline is updated on every change, so the next comparison only sees ids added
        // after this one.
        knownJobIds = sentJobIds
    }
    LaunchedEffect(draftJob?.uuid) {
        // A newly appearing draft reopens the composer and tells the caller. An already open
        // composer is left untouched.
        if (draftJob != null && !editing) {
            editing = true
            onEditingChange(true)
        }
    }
    LaunchedEffect(openNoteEditor) {
        // This effect opens the composer without calling onEditingChange, unlike the other open
        // paths.
        if (openNoteEditor) editing = true
    }

    val exitEditing: () -> Unit = {
        editing = false
        onEditingChange(false)
    }
    // While editing, system back closes the composer instead of leaving the screen, matching the
    // header's back action.
    BackHandler(editing, exitEditing)

    var videoUrl by remember { mutableStateOf<String?>(null) }
    // The video dialog is composed only while a URL is set. Dismissing it clears the URL.
    videoUrl?.let { url ->
        InAppVideoDialog(url) { videoUrl = null }
    }
    var photoPath by remember { mutableStateOf<String?>(null) }
    // The local photo dialog follows the same pattern, driven by photoPath.
    photoPath?.let { path ->
        LocalPhotoDialog(path) { photoPath = null }
    }

    // Reporting needs both the server's can_report flag and a status of "tanam" or "berkembang".
    // Other statuses hide the bottom bar.
    val canReport = detail != null && detail.can_report &&
        detail.status in listOf("tanam", "berkembang")

    Column(
        Modifier
            .fillMaxSize()
            .background(RaldazaPalette.canvas)
            .imePadding(),
    ) {
        // While editing, the title is fixed and back closes the composer. Otherwise the title
        // falls back from the planting name to the crop name to "Tanaman". The info action appears
        // only outside editing once the detail has loaded.
        RaldazaTopHeader(
            title = if (editing) "Catat perkembangan" else detail?.name ?: detail?.crop_type?.name ?: "Tanaman",
            onBack = if (editing) exitEditing else onBack,
            actionLabel = if (!editing && detail != null) "Info tanaman" else null,
            onAction = { showInfo = true },
            actionIcon = Icons.Rounded.Info,
        ) {
            // The subtitle shows "name · treatment" while editing and the field name otherwise.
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
        // The indicator shows only for a load the user pulled. A detail load started elsewhere
        // leaves refreshing false, so no spinner appears.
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
                // The list items get plain values and callbacks here. journalDetailItems adapts
                // them to the MutableState form its items use.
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
                    onRemoveVideo = onRemoveVideo,
                    onLoadMore = onLoadMore,
                )
            }
        }
        if (canReport) {
            // canReport is true only when detail is non-null, so the !! here follows from the
            // enclosing check.
            val report = ReportPresentation.resolve(detail!!, queueJobs)
            BottomActionBar(
                if (editing) "Simpan catatan" else "Catat perkembangan",
                {
                    // Saving marks the composer as submitting and hands the notes to the caller.
                    // The effects above clear submitting on a report message or a new sent job.
                    if (editing) {
                        submitting = true
                        onSubmitNote(notes)
                    } else {
                        editing = true
                        onEditingChange(true)
                    }
                },
                primaryEnabled = !submitting &&
                    (!editing || notes.isNotBlank() || report.photoCount > 0 || draftJob?.video != null),
                loading = submitting,
                // The draft being edited can be discarded as a whole.
                secondaryText = if (editing && draftJob != null) "Hapus draf" else null,
                onSecondary = { draftJob?.let(onDeleteJob) },
            )
        }
    }

    // The info sheet opens fully (skipPartiallyExpanded) and scrolls vertically, since the
    // fertilizer list can be long.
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
                // Only the first letter is capitalised. For example, "berkembang" becomes
                // "Berkembang".
                Text("Tahap: ${detail.status.replaceFirstChar { it.uppercase() }}")
                detail.start_date?.let { date ->
                    Text("Mulai ditanam: ${runCatching { formatReportDate(date).substringAfter(", ") }.getOrDefault(date)}")
                }
                // Harvest estimate and block area appear only when the planting has them.
                detail.harvest_days?.let { days ->
                    Text("Estimasi panen: $days hari sejak ditanam")
                }
                detail.area_m2?.let { area ->
                    Text("Luas blok: $area m\u00b2")
                }
                // Each preparation fertilizer shows its name, followed by its notes when present.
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

/**
 * Like the field-home helpers, these only read or write a MutableState's value.
 */
internal fun getSelectedIds(state: MutableState<Set<String>>): Set<String> =
    state.value

private fun getDraftText(state: MutableState<String>): String =
    state.value

private fun isAddDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setAddDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun isEditDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setEditDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun isDeleteDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setSheetOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * The dialog state is closed first, then the callback is told false.
 */
private fun onDismissAddDialog(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    setAddDialogOpen(state, false)
    function(false)
}

private fun getSearchText(state: MutableState<String>): String =
    state.value

private fun getNoteText(state: MutableState<String>): String =
    state.value

/**
 * The sheet state is opened first, then the callback runs.
 */
private fun onConfirmSheet(function: () -> Unit, state: MutableState<Boolean>) {
    setSheetOpen(state, true)
    function()
}

/**
 * Adds the journal detail's list items: error, skeleton, composer or summary, pending jobs and the
 * synced timeline.
 */
private fun LazyListScope.addJournalDetailItems(
    state: PlantingsState,
    planting: Planting?,
    canAddProgress: Boolean,
    pendingForPlanting: List<QueueJob>,
    onReportsRetry: () -> Unit,
    editing: MutableState<Boolean>,
    queueJobs: List<QueueJob>,
    reportMessage: String?,
    notes: MutableState<String>,
    draftJob: QueueJob?,
    submitting: MutableState<Boolean>,
    onPickPhoto: (String) -> Unit,
    onRecordVideo: (String) -> Unit,
    shownPhotoPath: MutableState<String?>,
    onRemovePhoto: (Int) -> Unit,
    onRemoveVideo: () -> Unit,
    onPlayVideo: (String) -> Unit,
    onRetryJob: (QueueJob) -> Unit,
    client: StorageClient,
    onLoadMoreReports: () -> Unit,
) {
    // The detail error comes first and is shown even when no planting has loaded yet.
    val detailError = state.detailError
    if (detailError != null) item {
        DataState(
            title = "Catatan belum diperbarui",
            message = detailError,
            true,
            onRetry = onReportsRetry,
        )
    }
    // Without a planting, the list is at most the error plus one skeleton. The early return skips
    // every section below.
    if (planting == null) {
        item { SkeletonCard() }
        return
    }

    // Composer section.
    if (editing.value && canAddProgress) {
        // The composer replaces the whole summary. While it is open, pending and synced reports
        // are not listed.
        item {
            journalDetailPlantingItem(planting, queueJobs, editing, reportMessage, state, notes, draftJob, submitting, onPickPhoto, onRecordVideo, shownPhotoPath, onRemovePhoto, onRemoveVideo, onPlayVideo)
        }
    } else {
        item {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
            ) {
                // Outside the composer, the top row shows the treatment label next to the crop
                // name, wrapping when narrow.
                TreatmentLabel(planting.category, planting.treatment)
                Text(planting.crop_type.name, color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Offline-pending reports.
        if (state.reports.isEmpty() && !state.detailLoading && pendingForPlanting.isEmpty()) item {
            EmptyState(
                title = "Catatan baru di perangkat ini",
                message = "Belum ada catatan yang menunggu unggah untuk $PLOT_LABEL ini.",
            )
        }

        // Pending keys carry a "pending-" prefix, so a job can never collide with a report id key.
        items(
            items = pendingForPlanting,
            key = { "pending-${it.uuid}" },
        ) { job -> JournalDetailPendingReportCard(job, onRetryJob) }

        // Server-side synced reports (only shown when the server returned any).
        if (state.reports.isNotEmpty()) {
            // The heading, timeline, load-more button and start milestone all depend on at least
            // one server report. With none, the start milestone is not shown either.
            item { SyncedSectionTitle() }
            val reports = state.reports
            // The index is passed so the card can tell the first report apart. Keys are report
            // ids, so inserting older pages keeps existing cards.
            itemsIndexed(
                items = reports,
                key = { _, report -> report.id },
            ) { index, _ ->
                JournalDetailReportCard(index, reports, planting, client, onPlayVideo)
            }
            // The load-more button appears only while the state says more reports exist.
            if (state.moreReports) item { journalDetailMoreButton(onLoadMoreReports, state) }

            // The start milestone closes the timeline below the last loaded report.
            item { PlantMilestoneStart(planting) }
        }
    }
}

/**
 * Detail block of a journal entry.
 *
 * Flow: date + char counter → error/offline banners → text field
 * → attach row (Foto / Video) → thumbnail strip → video card → footer helper.
 */
@Composable
private fun JournalDetailItem(
    planting: Planting,
    queueJobs: List<QueueJob>,
    formOpen: MutableState<Boolean>,
    reportMessage: String?,
    state: PlantingsState,
    caption: MutableState<String>,
    draft: QueueJob?,
    sending: MutableState<Boolean>,
    onAddPhoto: (String) -> Unit,
    onRecordVideo: (String) -> Unit,
    shownPhotoPath: MutableState<String?>,
    onRemovePhoto: (Int) -> Unit,
    onRemoveVideo: () -> Unit,
    onPlayVideo: (String) -> Unit,
) {
    // The report presentation comes from the planting and the queue jobs. It supplies the photo
    // count, the photo permission and any error reason used below.
    val report = ReportPresentation.resolve(planting, queueJobs)
    val editing = isFormOpen(formOpen)
    // The instant is remembered with editing as its key, so it is taken again only when editing
    // changes. Other recompositions reuse it, which keeps the date label from shifting while the
    // user types.
    val now = remember(editing) {
        Clock.System.now()
    }
        // The composer text is read once per composition from the shared caption state.
        val text = draftText(caption)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.extraLarge)
                .background(RaldazaPalette.surface)
                .border(RaldazaSpacing.border, RaldazaPalette.line, MaterialTheme.shapes.extraLarge)
                .padding(RaldazaSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
        ) {
            // Date + char counter row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A throwaway Report carrying the planting's local date and the current instant
                // lets journalDate build the header label the same way it does for stored entries.
                Text(
                    text = journalDate(
                        Report(
                            0,
                            "",
                            planting.local_date,
                            "",
                            recorded_at = now.toString(),
                        ),
                        planting.timezone,
                    ),
                    color = RaldazaPalette.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The counter turns to the warning colour at 950 characters. Because input is cut
                // with take(1000), pasting 1200 characters keeps the first 1000 and shows
                // "1000/1000".
                Text(
                    text = "${text.length}/1000",
                    color = if (text.length >= 950) RaldazaPalette.warning else RaldazaPalette.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Status banners.
            if (reportMessage != null) {
                // A message from the last submit is shown as an error banner above the editor.
                InfoBanner(
                    message = reportMessage,
                    type = BannerType.Error,
                )
            }
            report.errorReason?.let { reason ->
                InfoBanner(message = reason, type = BannerType.Error)
            }
            // When the detail comes from cache, a banner explains that text and photos are queued
            // while video needs a connection.
            if (state.detailFromCache) {
                InfoBanner(
                    message = "Offline. Teks dan foto masuk antrean, lalu dikirim saat terhubung. Video tersedia saat online.",
                    type = BannerType.Info,
                )
            }

            RaldazaInputField(
                value = text,
                onValueChange = {
                    setDraftText(caption, it.take(1000))
                },
                placeholder = "Ada cerita apa hari ini?",
                helper = "Daun baru, pemupukan, atau hal yang ingin diingat",
                singleLine = false,
                minLines = 4,
            )

            // ── Attach row: Foto / Video ──
            HorizontalDivider(color = RaldazaPalette.line)
            Text(
                text = "Tambahkan dokumentasi",
                color = RaldazaPalette.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            val videoSet = draft?.video != null
            // The video button needs live data, no submit in flight and can_report. The photo
            // button uses report.canTakePhoto instead, so photos can still be added offline.
            val editActive = !state.detailFromCache && !isBusy(sending) &&
                planting.can_report
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Photo button.
                OutlinedButton(
                    onClick = { onCameraClick(onAddPhoto, caption) },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = report.canTakePhoto && !isBusy(sending),
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (report.canTakePhoto) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                        containerColor = if (report.photoCount > 0) RaldazaPalette.primarySubtle else Color.Transparent,
                    ),
                    border = BorderStroke(1.dp, if (report.canTakePhoto) RaldazaPalette.primary else RaldazaPalette.outlineStrong),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PhotoCamera,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Five or more photos show "Foto (5/5) ✓". Below that the count is shown, for
                    // example "Foto (2/5)".
                    Text(
                        if (report.photoCount >= 5) "Foto (5/5) ✓" else "Foto (${report.photoCount}/5)",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Video button.
                OutlinedButton(
                    onClick = { onVideoClick(onRecordVideo, caption) },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = editActive,
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (editActive) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                        containerColor = if (videoSet) RaldazaPalette.primarySubtle else Color.Transparent,
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (editActive) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Videocam,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Once a draft video exists, the label and background switch to the ready
                    // state.
                    Text(
                        if (videoSet) "Video Siap ✓" else "Video",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // ── Thumbnail strip ──
            val thumbnails = draft?.photos.orEmpty()
            // The strip lists the draft's queued photos. It is hidden when there is no draft or
            // the draft has no photos.
            if (thumbnails.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                ) {
                    Text(
                        "Foto terlampir (${thumbnails.size}/5)",
                        color = RaldazaPalette.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The row scrolls horizontally, so five 88dp thumbnails fit on narrow screens.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each thumbnail shows its sort number in the top-left badge. The same
                        // number is used in the accessibility labels and in the remove callback.
                        thumbnails.forEach { photo ->
                            Box(
                                modifier = Modifier
                                    .size(88.dp)
                                    .clip(MaterialTheme.shapes.large)
                                    .border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large)
                                    .background(RaldazaPalette.primarySubtle)
                                    .clickable(
                                        onClickLabel = "Lihat foto ${photo.sort}",
                                    ) {
                                                    // Tapping a thumbnail only stores the photo's path
                                                    // in shownPhotoPath. Nothing in this block shows the full
                                                    // photo.
                                                    setPhotoPath(shownPhotoPath, photo.path)
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The thumbnail loads from the local file path of the queued
                                // photo, not from storage.
                                LocalPhotoThumbnail(
                                    path = photo.path,
                                    description = "Foto draf ${photo.sort}",
                                )
                                // Sort badge — top-left corner.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopStart)
                                        .padding(4.dp)
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(RaldazaPalette.primary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        photo.sort.toString(),
                                        color = RaldazaPalette.surface,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                // Remove button — top-right corner.
                                    val thumbRemovable = !isBusy(sending)
                                // The remove control is disabled while a submit is running, so a
                                // photo cannot be removed from a draft that is being sent.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(RaldazaPalette.surface.copy(alpha = 0.9f))
                                        .clickable(
                                            enabled = thumbRemovable,
                                            onClickLabel = "Hapus foto ${photo.sort}",
                                        ) {
                                                    // The removal is identified by the photo's sort
                                                    // value, not by its position in the list.
                                                    removeQueuedPhoto(onRemovePhoto, photo)
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.Close,
                                        contentDescription = "Hapus foto ${photo.sort}",
                                        modifier = Modifier.size(14.dp),
                                        tint = RaldazaPalette.danger,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Video section ──
            val videoDraft = draft?.video
            // The video card appears only when the draft holds a video.
            if (videoDraft != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = RaldazaPalette.surfaceMuted,
                    border = BorderStroke(1.dp, RaldazaPalette.line),
                ) {
                    // VideoSection receives onRecordVideo, while the camera button passes onAddPhoto. The
                    // two attach paths hand different callbacks onward.
                    VideoSection(
                        video = videoDraft,
                        onRecordVideo = onRecordVideo,
                        caption = caption,
                        onRemoveVideo = onRemoveVideo,
                        onPlayVideo = onPlayVideo,
                        sending = sending,
                    )
                }
            }

            // The footer hint tells the user that any one of text, photo or video is enough.
            Text(
                "Cukup teks, foto, atau video. Tidak perlu semuanya.",
                color = RaldazaPalette.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
}

// The draft video's row: play, caption and remove controls.
@Composable
private fun VideoAttachmentRow(
    video: QueuedVideo,
    videoCaption: String,
    onVideoCaptionChange: (String) -> Unit,
    onRemoveVideo: (() -> Unit)?,
    onPlayingVideoPathChange: (String?) -> Unit,
    saving: Boolean,
) {
    // Shows a play tile, a caption with the duration, a caption button and an optional remove
    // button.
    Row(
        modifier = Modifier.padding(RaldazaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(RaldazaPalette.primary)
                .clickable(onClickLabel = "Putar video draf") {
                    // Play hands the local file path to the caller.
                    onPlayingVideoPathChange(video.path)
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.PlayArrow,
                contentDescription = "Putar video",
                modifier = Modifier.size(28.dp),
                tint = RaldazaPalette.surface,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Video terlampir",
                style = MaterialTheme.typography.titleSmall,
                color = RaldazaPalette.ink,
            )
            // The duration is shown as the raw durationSeconds value, for example "Durasi 12
            // detik".
            Text(
                "Durasi ${video.durationSeconds} detik · Ketuk untuk putar",
                style = MaterialTheme.typography.bodySmall,
                color = RaldazaPalette.muted,
            )
        }
        // The caption button passes the current caption text unchanged to onVideoCaptionChange. It
        // is disabled while saving.
        TextButton(
            onClick = { onVideoCaptionChange(videoCaption) },
            enabled = !saving,
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Icon(
                Icons.Outlined.ChatBubble,
                contentDescription = "Tambah caption video",
                tint = RaldazaPalette.primary,
                modifier = Modifier.size(16.dp),
            )
        }
        // The remove button is composed only when a remove callback is supplied, and it is
        // disabled while saving.
        onRemoveVideo?.let { onRemove ->
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(RaldazaPalette.surface.copy(alpha = 0.9f))
                    .clickable(enabled = !saving, onClickLabel = "Hapus video") {
                        onRemove()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Hapus video",
                    modifier = Modifier.size(16.dp),
                    tint = RaldazaPalette.danger,
                )
            }
        }
    }
}

/**
 * Both helpers hand the current notes text to the given callback.
 */
private fun passNotesToPhoto(function: (String) -> Unit, state: MutableState<String>) {
    function(currentText(state))
}

private fun passNotesToVideo(function: (String) -> Unit, state: MutableState<String>) {
    function(currentText(state))
}

/**
 * Passes the photo's sort number to the callback.
 */
private fun notifySort(function: (Int) -> Unit, photo: QueuedPhoto) {
    function(photo.sort)
}

@Composable
internal fun GrowthTimelineItem(
  report: Report,
  planting: Planting,
  client: StorageClient,
  isLatest: Boolean,
  onVideo: (String) -> Unit,
) {
  // Falls back to the single photo_url when photo_urls is empty. With both empty, no photo block
  // is drawn.
  val photos = report.photo_urls.ifEmpty { listOfNotNull(report.photo_url) }
  val age = journalAge(report, planting.start_date, planting.timezone)
  // expanded is saved per report id, so a card keeps its expanded state when it scrolls away and
  // back.
  var expanded by rememberSaveable(report.id) { mutableStateOf(false) }
  // overflowing is filled in from text layout and reset when the card shows another report.
  var overflowing by remember(report.id) { mutableStateOf(false) }

  // IntrinsicSize.Min makes the row as tall as the card, so the rail's fillMaxHeight matches the
  // card's height.
  Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
    // Timeline rail: a vertical line that starts below the marker on the latest entry
    // and runs past the card into the next one.
    Box(
      modifier = Modifier
        .width(32.dp)
        .fillMaxHeight()
        .drawBehind {
          val x = size.width / 2f
          val strokeWidth = 2.5.dp.toPx()
          // Both markers are centred 14dp down: the latest is 4dp of padding plus half of 20dp,
          // and the others are 7dp plus half of 14dp. The latest entry's line therefore starts at
          // its marker's centre.
          val startY = if (isLatest) 14.dp.toPx() else 0f
          // The line runs 16dp past the bottom of the rail to bridge the gap before the next
          // timeline item.
          val endY = size.height + 16.dp.toPx()
          drawLine(
            color = RaldazaPalette.line,
            start = Offset(x, startY),
            end = Offset(x, endY),
            strokeWidth = strokeWidth,
          )
        },
      contentAlignment = Alignment.TopCenter,
    ) {
      if (isLatest) {
        Box(
          modifier = Modifier
            .padding(top = 4.dp)
            .size(20.dp)
            .clip(CircleShape)
            .background(RaldazaPalette.primary)
            .border(3.dp, RaldazaPalette.chipMint, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(RaldazaPalette.surface))
        }
      } else {
        Box(
          modifier = Modifier
            .padding(top = 7.dp)
            .size(14.dp)
            .clip(CircleShape)
            .background(RaldazaPalette.surface)
            .border(2.5.dp, RaldazaPalette.primary, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(RaldazaPalette.primary))
        }
      }
    }

    Spacer(Modifier.width(RaldazaSpacing.sm))

    Column(
      modifier = Modifier
        .weight(1f)
        .padding(bottom = RaldazaSpacing.lg)
        .clip(MaterialTheme.shapes.large)
        .background(RaldazaPalette.surface)
        .border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large)
        .padding(RaldazaSpacing.md),
      verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
          // With no computed age the heading reads "Catatan". Otherwise it reads, for example,
          // "Hari ke-12".
          Text(
            text = if (age != null) "Hari ke-$age" else "Catatan",
            style = MaterialTheme.typography.titleMedium.copy(color = RaldazaPalette.primary, fontWeight = FontWeight.Bold),
          )
          report.condition?.let { condition ->
            Box(
              modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .background(RaldazaPalette.chipMint)
                .padding(horizontal = RaldazaSpacing.sm, vertical = 2.dp),
            ) {
              Text(condition, color = RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall)
            }
          }
        }
        Text(
          text = journalDate(report, planting.timezone),
          color = RaldazaPalette.muted,
          style = MaterialTheme.typography.bodySmall,
        )
      }

      // Blank notes are skipped. While collapsed the note is cut at four lines, and only a
      // collapsed layout updates overflowing, so expanding keeps the toggle visible.
      report.farmer_note?.takeIf(String::isNotBlank)?.let { note ->
        Text(
          text = note,
          color = RaldazaPalette.ink,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = if (expanded) Int.MAX_VALUE else 4,
          overflow = TextOverflow.Ellipsis,
          onTextLayout = { if (!expanded) overflowing = it.hasVisualOverflow },
        )
      }

      if (photos.isNotEmpty()) {
        // A single photo spans the width: the latest entry uses the detail cover height, older
        // ones 200dp. Several photos show the first two side by side, or all of them once
        // expanded.
        if (photos.size == 1) {
          JournalImage(photos[0], client, fixedHeight = if (isLatest) RaldazaSpacing.detailCover else 200.dp)
        } else {
          // Each photo in the row takes equal width, so expanding five photos gives five narrow
          // 120dp-tall tiles in one row.
          val gridPhotos = if (expanded) photos else photos.take(2)
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
            verticalAlignment = Alignment.Top,
          ) {
            gridPhotos.forEach { photoUrl ->
              Box(modifier = Modifier.weight(1f)) {
                JournalImage(photoUrl, client, fixedHeight = 120.dp)
              }
            }
          }
        }
      }

      // The whole video tile is clickable and passes the report's video URL to onVideo.
      report.video_url?.let { videoUrl ->
        Surface(
          onClick = { onVideo(videoUrl) },
          modifier = Modifier.fillMaxWidth().height(72.dp),
          shape = MaterialTheme.shapes.medium,
          color = RaldazaPalette.surfaceMuted,
          border = BorderStroke(1.dp, RaldazaPalette.line),
        ) {
          Row(
            modifier = Modifier.padding(RaldazaSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Rounded.PlayCircle, null, tint = RaldazaPalette.primary, modifier = Modifier.size(28.dp))
            Text("Tonton video laporan", color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold))
          }
        }
      }

      // An agronomist's note is shown in a highlighted box with a verified icon.
      report.condition_note?.let { note ->
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(RaldazaPalette.primarySubtle)
            .padding(RaldazaSpacing.md),
        ) {
          Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            Icon(Icons.Rounded.Verified, null, tint = RaldazaPalette.primary, modifier = Modifier.size(RaldazaSpacing.badgeIcon))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text("Catatan Agronomis", color = RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
              Text(note, color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall)
            }
          }
        }
      }

      // The toggle appears when the text overflows, when there are more than two photos, or while
      // expanded.
      val shouldOfferExpand = overflowing || photos.size > 2
      if (shouldOfferExpand || expanded) {
        TextButton(
          onClick = { expanded = !expanded },
          modifier = Modifier.align(Alignment.End),
        ) {
          Text(
            when {
              expanded -> "Ringkas catatan"
              photos.size > 2 -> "Lihat semua ${photos.size} foto"
              else -> "Baca selengkapnya"
            },
          )
        }
      }

      // Any upload_status other than "complete" shows the sync warning, including a null status.
      if (report.upload_status != "complete") {
        Text(
          text = "Belum selesai disinkronkan",
          color = RaldazaPalette.warning,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}

/** Timeline node: "Mulai Ditanam" — the planting's start point. */
@Composable
private fun PlantMilestoneStart(p: Planting) {
    // Draws the milestone with the same rail width and marker offset as timeline items, so it
    // lines up below them.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        Box(
            // Short connector line from the top of the column down to the dot.
            Modifier.width(32.dp).fillMaxHeight().drawBehind {
                // The connector stops at 14dp, the marker's centre (4dp of padding plus half of
                // 20dp), so it joins the line from the entry above.
                drawLine(RaldazaPalette.line,
                    Offset(size.width / 2f, 0f), Offset(size.width / 2f, 14.dp.toPx()), strokeWidth = 2.5.dp.toPx())
            },
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                Modifier.padding(top = 4.dp).size(20.dp).clip(CircleShape).background(RaldazaPalette.chipMint)
                    .border(2.dp, RaldazaPalette.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Eco, null, tint = RaldazaPalette.primary, modifier = Modifier.size(12.dp)) }
        }
        Spacer(Modifier.width(RaldazaSpacing.sm))
        Column(
            modifier = Modifier.weight(1f).padding(bottom = RaldazaSpacing.lg).clip(MaterialTheme.shapes.large)
                .background(RaldazaPalette.surfaceMuted).border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large).padding(RaldazaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("Mulai Ditanam", style = MaterialTheme.typography.titleSmall.copy(color = RaldazaPalette.primary, fontWeight = FontWeight.Bold))
            p.start_date?.let { d ->
                // Falls back to the raw date if formatting fails.
                Text(runCatching { formatReportDate(d).substringAfter(", ") }.getOrDefault(d), color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
            }
            // The milestone repeats the crop name and treatment, for example "<crop> · Organik".
            Text("${p.crop_type.name} · ${treatmentName(p.category, p.treatment)}", color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// A planting's name on the field home: its own name, or else its crop's.
private val ManagedPlanting.displayName: String get() = name ?: crop_name

// The selected field: its photo (changed through the menu), name, village and description.
@Composable
private fun FieldDetailCard(
    field: ManagedField,
    storage: StorageClient,
    photoBusy: Boolean,
    photoError: String?,
    menuOpen: Boolean,
    onMenuChange: (Boolean) -> Unit,
    onPickPhoto: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraLarge)
            .background(RaldazaPalette.surface)
            .border(RaldazaSpacing.border, RaldazaPalette.line, MaterialTheme.shapes.extraLarge)
            .padding(RaldazaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
    ) {
        // The field photo, when present, uses the fixed plant cover height.
        field.photo_url?.let { url -> JournalImage(url, storage, "Foto ${field.name}", RaldazaSpacing.plantCover) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                Text(field.name, style = MaterialTheme.typography.titleMedium)
                field.village_name?.let { Text(it, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) }
            }
            Box {
                // The edit button only opens the menu. It is disabled while a photo pick is
                // active.
                TextButton(
                    onClick = { onMenuChange(true) },
                    enabled = !photoBusy,
                    modifier = Modifier.semantics { contentDescription = "Ubah foto lahan" },
                    content = ComposableSingletonsJournalScreens.editPhotoLabel,
                )
                // Choosing the item closes the menu before starting the picker.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { onMenuChange(false) }) {
                    DropdownMenuItem(
                        text = { Text(if (field.photo_url == null) "Tambah foto lahan" else "Ganti foto lahan") },
                        onClick = {
                            onMenuChange(false)
                            onPickPhoto()
                        },
                    )
                }
            }
        }
        field.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // The progress bar and the error line sit below the description while a pick is active or
        // after a failure.
        if (photoBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        photoError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ClickableCard(text: String, onClick: () -> Unit) {
    // A full-width outlined card with a label and an arrow, clickable across its whole area.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = RaldazaPalette.surface),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.line),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch).padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = RaldazaPalette.primary)
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = RaldazaPalette.primary)
        }
    }
}

// A search field: the search icon leads, the caller's trailing content (a clear button) ends it.
@Composable
private fun RaldazaTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    trailing: @Composable () -> Unit = {},
) {
    // label is used only as the accessibility description. The visible hint is placeholder.
    RaldazaInputField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.semantics { contentDescription = label },
        placeholder = placeholder,
        leadingIcon = ComposableSingletonsJournalScreens.searchIcon,
        trailingIcon = trailing,
    )
}

@Composable
private fun ScreenMessage(text: String) {
    // A muted full-width line of text with vertical padding, used for empty lists.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = RaldazaSpacing.md),
        color = RaldazaPalette.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// One planting of the selected field; a tap opens its journal. The field and storage are not
// shown here, the start date is.
@Composable
private fun PlantingResultCard(
    planting: ManagedPlanting,
    field: ManagedField?,
    timezone: String?,
    storage: StorageClient,
    onOpen: (Long) -> Unit,
) {
    // A start date that fails to format is shown raw. A missing date leaves out the "Mulai" part.
    val started = planting.start_date?.let { date -> runCatching { formatReportDate(date).substringAfter(", ") }.getOrDefault(date) }
    // The subtitle joins only the non-null parts. For example: "Organik · Tanam · Mulai <date>",
    // or just "Organik · Tanam" without a date.
    GardenCard(
        planting.displayName,
        listOfNotNull(
            treatmentName(planting.category, planting.treatment),
            planting.status.replaceFirstChar { c -> c.uppercase() },
            started?.let { "Mulai $it" },
        ).joinToString(" · "),
        "Lihat perkembangan",
        remember(onOpen, planting) { plantingOpenAction(onOpen, planting) },
    ) { CropArtwork(planting.crop_name) }
}

// The field list of the home: the load error with its retry, the search, the live fields and the
// cached ones (offline). A tap opens the field's latest planting, or selects a field that has
// none. With a selected field that did not load, its cached plantings are listed instead.
private fun LazyListScope.customerHomeFieldList(
    plantings: List<ManagedPlanting>,
    onSelectField: (Long?) -> Unit,
    query: String,
    fields: List<ManagedField>,
    selectedFieldId: Long?,
    storage: StorageClient,
    search: String,
    onSearchChange: (String) -> Unit,
    offlineFields: List<Field>,
    offlinePlantings: List<Planting>,
    onOpenLatestPlanting: (Long) -> Unit,
    action: String?,
    disabled: Boolean,
    onRetry: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // The customer action message comes first, with a retry that refreshes the controller.
    action?.let { message ->
        item("action") { DataState("Data kebun belum diperbarui", message, true, onRetry = onRetry) }
    }
    // This branch runs only for a selected id with no live field. It lists that field's cached
    // rows and returns before the search and field lists.
    if (selectedFieldId != null) {
        val rows = offlinePlantings.filter { row -> row.field.id == selectedFieldId }
        // An id with no cached rows shows only the empty message.
        if (rows.isEmpty()) item("empty") { ScreenMessage("Belum ada tanaman di lahan ini") }
        items(rows, key = { row -> "cached-${row.id}" }) { row -> fieldHomePlantingOfFieldItem(row, onOpen) }
        return
    }
    item("search") {
        // The clear button depends on the untrimmed query, so even a query of only spaces shows
        // it.
        RaldazaTextField(query, onSearchChange, "Cari lahan", "Cari nama lahan", trailing = {
            if (query.isNotEmpty()) IconButton({ onSearchChange("") }) { Icon(Icons.Rounded.Close, "Hapus pencarian") }
        })
    }
    // The skeleton shows only while the first load runs.
    if (disabled && action == null && fields.isEmpty() && offlineFields.isEmpty()) {
        // The early return keeps the search box and skeleton alone while loading, with no empty or
        // not-found items.
        item("loading", content = ComposableSingletonsJournalScreens.fieldLoadingSkeletonItem)
        return
    }
    // Both lists are filtered with the trimmed search, ignoring case.
    val live = fields.filter { field -> field.name.contains(search, true) }
    val cached = offlineFields.filter { field -> field.name.contains(search, true) }
    // With no fields anywhere, the start card appears unless an action error is shown. With fields
    // that all miss the search, the not-found card offers a reset.
    if (fields.isEmpty() && offlineFields.isEmpty()) {
        if (action == null) item("start", content = ComposableSingletonsJournalScreens.startGardenJourneyItem)
    } else if (live.isEmpty() && cached.isEmpty()) {
        item("none") {
            DataState("Lahan tidak ditemukan", "Coba nama lahan lainnya.") {
                TextButton({ onSearchChange("") }, content = ComposableSingletonsJournalScreens.resetSearchLabel)
            }
        }
    }
    // A field with plantings opens its latest planting directly. A field with zero plantings is
    // selected instead, which shows its empty planting list.
    items(live, key = { field -> field.id }) { field ->
        val count = plantings.count { row -> row.field_id == field.id }
        FieldHomeCard(field, count, storage) {
            if (count > 0) onOpenLatestPlanting(field.id) else onSelectField(field.id)
        }
    }
    // Tapping a cached field opens the first cached planting of that field. If none is cached, the
    // tap does nothing.
    items(cached, key = { field -> "cached-field-${field.id}" }) { field ->
        fieldHomeCachedItem(field) { id -> offlinePlantings.firstOrNull { row -> row.field.id == id }?.let { row -> onOpen(row.id) } }
    }
}

@Composable
private fun FieldHomeCard(field: ManagedField, count: Int, storage: StorageClient, onClick: () -> Unit) {
    // The subtitle reads, for example, "<village> · 3 tanaman", or just "3 tanaman" without a
    // village. The artwork is the field photo, or the placeholder icon when there is none.
    GardenCard(field.name, listOfNotNull(field.village_name, "$count tanaman").joinToString(" · "), "Lihat tanaman", onClick) {
        field.photo_url?.let { url -> ReportThumbnail(url, storage, "Foto ${field.name}") }
            ?: ComposableSingletonsJournalScreens.fieldPlaceholderIcon()
    }
}

@Composable
private fun fieldHomeFieldItem(field: ManagedField, state: CustomerState, onSelectField: (Long) -> Unit, storageClient: StorageClient) {
    // The planting count comes from the customer state's plantings with this field id.
    FieldHomeCard(field, state.plantings.count { row -> row.field_id == field.id }, storageClient) { onSelectField(field.id) }
}

@Composable
private fun fieldHomeCachedItem(field: Field, onSelectField: (Long) -> Unit) {
    // Cached fields have no photo and no count. Their subtitle is the village or "Tersimpan di
    // perangkat".
    GardenCard(field.name, field.village_name ?: "Tersimpan di perangkat", "Lihat tanaman", { onSelectField(field.id) }) {
        ComposableSingletonsJournalScreens.fieldPlaceholderIcon()
    }
}

@Composable
private fun fieldHomePlantingItem(planting: ManagedPlanting, onSelectPlanting: (Long) -> Unit, plantingsState: PlantingsState, storageClient: StorageClient) {
    // The card gets no field, and takes its timezone from the cached row with the same planting
    // id.
    PlantingResultCard(planting, null, plantingsState.plantings.firstOrNull { row -> row.id == planting.id }?.timezone, storageClient, onSelectPlanting)
}

@Composable
private fun fieldHomePlantingOfFieldItem(planting: Planting, onSelectPlanting: (Long) -> Unit) {
    // Cached planting cards show the name or crop name and "treatment · Status". The click handler
    // is remembered per callback and planting.
    GardenCard(
        planting.name ?: planting.crop_type.name,
        "${treatmentName(planting.category, planting.treatment)} · ${planting.status.replaceFirstChar { c -> c.uppercase() }}",
        "Lihat perkembangan",
        remember(onSelectPlanting, planting) { PlantingOpenAction(onSelectPlanting, planting) },
    ) { PlantingArtwork(planting) }
}

// The artwork of a farmer's planting card.
@Composable
internal fun PlantingArtwork(planting: Planting) {
    // The artwork is chosen by the crop type's name.
    CropArtwork(planting.crop_type.name)
}

@Composable
private fun showError(error: String, scope: CoroutineScope, controller: CustomerController, itemScope: LazyItemScope) {
    // Runs the error composable in the receiving item's scope.
    itemScope.FieldLoadErrorState(error, scope, controller)
}

@Composable
private fun showField(
    detailsExpanded: MutableState<Boolean>,
    field: ManagedField,
    onChangePhoto: () -> Unit,
    state: CustomerState,
    storageClient: StorageClient,
    photoUploading: MutableState<Boolean>,
    creatingPlanting: MutableState<Boolean>,
    itemScope: LazyItemScope,
) {
    // A fresh error holder per field id, which the expandable details display.
    val photoError = remember(field.id) { mutableStateOf<String?>(null) }
    itemScope.ExpandableFieldDetails(detailsExpanded, field, onChangePhoto, state, storageClient, photoUploading, photoError)
}

private fun readText(s: MutableState<String>): String = s.value

private fun writeText(s: MutableState<String>, value: String) {
    s.value = value
}

private fun isDetailsExpanded(s: MutableState<Boolean>): Boolean = s.value

private fun setDetailsExpanded(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun isPhotoUploading(s: MutableState<Boolean>): Boolean = s.value

private fun readPhotoError(s: MutableState<String?>): String? = s.value

/**
 * Suspends until the controller's upload for the farm returns.
 */
private suspend fun chooseCover(controller: CustomerController, farmId: Long, bytes: ByteArray) {
    controller.uploadFieldPhoto(farmId, bytes)
}

// Reloads the customer data, then reports done; saving ends either way.
private suspend fun saveCustomer(controller: CustomerController, onDone: () -> Unit, saving: MutableState<Boolean>) {
    // onDone runs only if the refresh returns without throwing. The finally block lowers saving
    // either way.
    try {
        controller.refresh()
        onDone()
    } finally {
        saving.value = false
    }
}

/** A MutableState view of a value held by the caller: reads give [current], writes go to [onChange]. */
private class ForwardingState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value captured when this wrapper was built. A write goes only to
     * onChange and does not change later reads, so new values appear only when the next
     * composition builds a new wrapper.
     */
    override var value: T
        get() = current
        set(value) = onChange(value)

    /**
     * component1 and component2 allow destructuring as val (value, setValue) = state.
     */
    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}

// The journal detail's list: the content's values and callbacks handed to addJournalDetailItems
// in the forms its items read and write. Pending cards retry their job.
private fun LazyListScope.journalDetailItems(
    state: PlantingsState,
    detail: Planting?,
    canReport: Boolean,
    activeJobs: List<QueueJob>,
    onRefresh: () -> Unit,
    editing: Boolean,
    queueJobs: List<QueueJob>,
    reportMessage: String?,
    notes: String,
    onNotesChange: (String) -> Unit,
    draftJob: QueueJob?,
    submitting: Boolean,
    onOpenJob: (QueueJob) -> Unit,
    onRetryJob: (QueueJob) -> Unit,
    onShowPhoto: (String) -> Unit,
    onDeleteJob: (QueueJob) -> Unit,
    onAddPhoto: (String) -> Unit,
    onPlayVideo: (String) -> Unit,
    onRemovePhoto: (Int) -> Unit,
    client: StorageClient,
    onRecordVideo: (String) -> Unit,
    onRemoveVideo: (() -> Unit)?,
    onLoadMore: () -> Unit,
) = addJournalDetailItems(
    state = state,
    planting = detail,
    canAddProgress = canReport,
    pendingForPlanting = activeJobs,
    onReportsRetry = onRefresh,
    editing = ForwardingState(editing) {},
    queueJobs = queueJobs,
    reportMessage = reportMessage,
    notes = ForwardingState(notes, onNotesChange),
    draftJob = draftJob,
    submitting = ForwardingState(submitting) {},
    onPickPhoto = onAddPhoto,
    onRecordVideo = onRecordVideo,
    shownPhotoPath = ForwardingState<String?>(null) { path -> path?.let(onShowPhoto) },
    onRemovePhoto = onRemovePhoto,
    onRemoveVideo = { onRemoveVideo?.invoke() },
    onPlayVideo = onPlayVideo,
    onRetryJob = onRetryJob,
    client = client,
    onLoadMoreReports = onLoadMore,
)

/**
 * Inserted into the empty-queue message, which reads "… untuk tanaman ini."
 */
private const val PLOT_LABEL = "tanaman"

@Composable
private fun SkeletonCard() {
    // Shows the shared skeleton while the planting is loading.
    DataSkeleton()
}

@Composable
private fun EmptyState(title: String, message: String) {
    // A title and message with no retry action.
    DataState(title, message)
}

@Composable
private fun journalDetailPlantingItem(
    planting: Planting,
    jobs: List<QueueJob>,
    formOpen: MutableState<Boolean>,
    notice: String?,
    state: PlantingsState,
    caption: MutableState<String>,
    draft: QueueJob?,
    sending: MutableState<Boolean>,
    onPhoto: (String) -> Unit,
    onVideo: (String) -> Unit,
    opening: MutableState<String?>,
    onRemovePhoto: (Int) -> Unit,
    onRemoveVideo: () -> Unit,
    onPlayVideo: (String) -> Unit,
) {
    // Passes every argument through, in order, to JournalDetailItem.
    JournalDetailItem(planting, jobs, formOpen, notice, state, caption, draft, sending, onPhoto, onVideo, opening, onRemovePhoto, onRemoveVideo, onPlayVideo)
}

// A queued report of this planting that is not sent yet; a failed one can be retried.
@Composable
private fun JournalDetailPendingReportCard(job: QueueJob, onRetry: (QueueJob) -> Unit) {
    // The card shows the queue item's content. Its retry callback passes this job to onRetry.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = RaldazaPalette.surface),
    ) {
        JournalQueueItemContent(job) { onRetry(job) }
    }
}

@Composable
private fun LazyItemScope.SyncedSectionTitle() {
    // Shows the growth timeline heading in this item's scope.
    ComposableSingletonsJournalScreens.growthTimelineHeading(this)
}

@Composable
private fun JournalDetailReportCard(index: Int, reports: List<Report>, planting: Planting, client: StorageClient, onVideo: (String) -> Unit) {
    // Only index 0, the first report in the list, is drawn as the latest entry, with the larger
    // marker and cover-height photo.
    GrowthTimelineItem(reports[index], planting, client, isLatest = index == 0, onVideo = onVideo)
}

@Composable
private fun journalDetailMoreButton(onLoadMore: () -> Unit, state: PlantingsState) {
    // The button is disabled while a detail load runs, so a second tap cannot ask for the next
    // page twice.
    OutlinedButton(
        onClick = onLoadMore,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.detailLoading,
        content = ComposableSingletonsJournalScreens.viewPreviousEntriesLabel,
    )
}

/**
 * These helpers read or write the composer's MutableState values.
 */
private fun isFormOpen(s: MutableState<Boolean>): Boolean = s.value

private fun draftText(s: MutableState<String>): String = s.value

private fun setDraftText(s: MutableState<String>, value: String) {
    s.value = value
}

private fun currentText(s: MutableState<String>): String = s.value

private fun isBusy(s: MutableState<Boolean>): Boolean = s.value

private fun setPhotoPath(s: MutableState<String?>, path: String) {
    s.value = path
}

/**
 * The camera and video clicks hand the current notes text to their callbacks. Removing a photo
 * hands over its sort number.
 */
private fun onCameraClick(function: (String) -> Unit, state: MutableState<String>) = passNotesToPhoto(function, state)

private fun onVideoClick(function: (String) -> Unit, state: MutableState<String>) = passNotesToVideo(function, state)

private fun removeQueuedPhoto(function: (Int) -> Unit, photo: QueuedPhoto) = notifySort(function, photo)

// The draft's video: the caption button hands the notes to [onRecordVideo], play opens the local file.
@Composable
private fun VideoSection(
    video: QueuedVideo,
    onRecordVideo: (String) -> Unit,
    caption: MutableState<String>,
    onRemoveVideo: () -> Unit,
    onPlayVideo: (String) -> Unit,
    sending: MutableState<Boolean>,
) {
    // The MutableStates are read into plain values here. The play callback ignores a null path and
    // passes any other path to onPlayVideo.
    VideoAttachmentRow(
        video = video,
        videoCaption = currentText(caption),
        onVideoCaptionChange = onRecordVideo,
        onRemoveVideo = onRemoveVideo,
        onPlayingVideoPathChange = { path -> path?.let(onPlayVideo) },
        saving = isBusy(sending),
    )
}
