package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.PlantingsState
import id.raldaza.session.SessionState
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import id.raldaza.ui.theme.raldazaHeaderShape
import kotlinx.coroutines.launch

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
    RaldazaStitchTheme {
        val raw by controller.state.collectAsState()
        // Customer data of another user or an older session is replaced by a loading state.
        val customer = if (raw.ownerId == session.session?.user?.id && raw.epoch == session.epoch) raw else CustomerState(busy = true)
        val scope = rememberCoroutineScope()
        // The local selection is dropped whenever the session epoch changes. It only applies when
        // no onSelectField is given, and an external selectedFieldId always wins over it.
        var localFieldId by rememberSaveable(session.epoch) { mutableStateOf<Long?>(null) }
        val fieldId = selectedFieldId ?: localFieldId
        val select: (Long?) -> Unit = { id ->
            if (onSelectField != null) {
                onSelectField(id)
            } else {
                localFieldId = id
            }
        }
        // The photo error and the menu state are keyed on the field, so switching fields clears
        // them.
        var photoError by remember(fieldId) { mutableStateOf<String?>(null) }
        var photoMenu by remember(fieldId) { mutableStateOf(false) }
        // The comparison flag is saved per field, so a saved true only returns for the same field.
        var comparing by rememberSaveable(fieldId) { mutableStateOf(false) }
        var query by rememberSaveable(session.epoch) { mutableStateOf("") }
        val search = query.trim()
        val field = customer.fields.firstOrNull { field -> fieldId == field.id }
        val fieldPlantings = customer.plantings.filter { planting -> fieldId == planting.field_id }
        // Comparison needs at least two plantings. If the field drops below two, comparing can
        // stay true but the normal view is shown.
        val comparison = comparing && fieldPlantings.size >= 2
        // Offline mode applies only when the customer load failed with no fields and the plantings
        // state came from cache. The offline fields are rebuilt from the cached rows, with
        // duplicates removed by field id.
        val cached = customer.error != null && customer.fields.isEmpty() && state.fromCache
        val offline = if (cached) state.plantings.map { row -> row.field }.distinctBy { field -> field.id } else emptyList()
        var photoPicking by remember { mutableStateOf(false) }
        val pickPhoto = rememberFieldPhotoPicker(
            { bytes ->
                fieldId?.let { id ->
                    photoError = null
                    // The field id is captured when the bytes arrive, so the upload targets the
                    // field that was selected at pick time.
                    scope.launch { controller.uploadFieldPhoto(id, bytes) }
                }
            },
            { message -> photoError = message },
            { active -> photoPicking = active },
        )
        // Runs on first composition and again on each new session epoch, not on every
        // recomposition.
        LaunchedEffect(session.epoch) { controller.refresh() }
        // Back first leaves comparison, and only then clears the field selection.
        val goBack: () -> Unit = {
            if (comparison) {
                comparing = false
            } else {
                select(null)
            }
        }
        // Back is intercepted only while a field is selected. At the field list it falls through
        // to the default handling.
        BackHandler(enabled = fieldId != null, onBack = goBack)
        // The comparison screen needs a session token. Without a session, the normal list is shown
        // even if comparison is true.
        if (comparison && field != null && session.session != null) {
            val notes = state.plantings.firstOrNull { planting -> planting.field.id == field.id }
            // The timezone comes from the first cached planting of this field and is null when
            // there is none.
            JournalComparisonScreen(fieldPlantings, field, session.session!!.token, notes?.timezone, api, storage, goBack, onOpen)
            // Returning here skips the list, header and add button entirely.
            return@RaldazaStitchTheme
        }
        Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
            if (fieldId == null) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(raldazaHeaderShape)
                        .background(RaldazaPalette.primary)
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                        )
                        .padding(RaldazaSpacing.gutter),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                            Text("Halo, " + (session.session?.user?.name ?: ""), color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                            Text("Kebun Anda", color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                        }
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
                // Title fallback order is the live field name, then the cached field name, then
                // the generic label.
                val title = field?.name ?: offline.firstOrNull { row -> row.id == fieldId }?.name ?: "Lahan Anda"
                RaldazaTopHeader(title, onBack = goBack) {
                    // Offline, the count comes from the cached rows, because customer.plantings
                    // holds no rows for this field then.
                    val count = if (cached) state.plantings.count { row -> row.field.id == fieldId } else fieldPlantings.size
                    Text("$count tanaman", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                var refreshing by remember { mutableStateOf(false) }
                // onRefresh runs synchronously before the controller refresh starts.
                DataRefreshBox(refreshing, {
                    refreshing = true
                    onRefresh()
                    scope.launch {
                        try {
                            controller.refresh()
                        } finally {
                            // Reset in finally, so the indicator stops even if refresh throws.
                            refreshing = false
                        }
                    }
                }, Modifier.fillMaxSize()) {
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
                        // Opens the most recently updated planting of a field.
                        val openField: (Long) -> Unit = lambda@ { id ->
                            val row = customer.plantings
                                .filter { item -> item.field_id == id }
                                .maxWithOrNull(compareBy({ item -> item.updated_at }, { item -> item.activity_id }))
                                ?: return@lambda
                            select(id)
                            onOpen(row.id)
                        }
                        // When the selected field is not among the loaded fields, as when offline,
                        // the elvis branch renders the shared list with the selection passed
                        // through.
                        field?.let { active ->
                            val visible = fieldPlantings.filter { item ->
                                search.isEmpty() || item.activity_name.contains(search, true)
                            }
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
                                    // The button is hidden for a single planting and disabled
                                    // while busy, offline or already comparing.
                                    if (fieldPlantings.size > 1) Button(
                                        onClick = { comparing = true },
                                        enabled = !customer.busy && !cached && !comparison,
                                        modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch),
                                    ) { Text("Bandingkan tanaman") }
                                    ClickableCard("Kembali ke daftar kebun") {
                                        // The query is cleared so the field list is not left
                                        // filtered.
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
                                    // Shown both when the field has no plantings and when the
                                    // search matches none of them.
                                    if (visible.isEmpty()) ScreenMessage("Belum ada tanaman di lahan ini")
                                }
                            }
                            // Keys by planting id keep item state stable while the search filters
                            // the list.
                            items(visible, key = { item -> item.id }) { item ->
                                PlantingResultCard(
                                    item,
                                    field,
                                    item.timezone,
                                    storage,
                                    onOpen,
                                )
                            }
                        } ?: customerHomePlantingList(
                            plantings = customer.plantings,
                            fields = customer.fields,
                            selectedFieldId = fieldId,
                            storage = storage,
                            search = search,
                            onSearchChange = { query = it },
                            offlineFields = offline,
                            offlinePlantings = if (cached) state.plantings else emptyList(),
                            onOpenFirstPlanting = openField,
                            action = customer.action,
                            disabled = customer.busy || cached,
                            onRetry = { scope.launch { controller.refresh() } },
                            onOpen = onOpen,
                        )
                    }
                }
                // The add button is hidden while busy, offline or comparing, and also when a
                // selected field has not loaded. onAdd would otherwise get a field id missing from
                // customer.fields.
                if (!customer.busy && !cached && !comparison && (fieldId == null || field != null)) {
                    ExtendedFloatingActionButton(
                        text = { Text(if (fieldId == null) "Tambah lahan" else "Tambah tanaman") },
                        icon = { Icon(Icons.Rounded.Add, null) },
                        onClick = { onAdd("", fieldId) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(RaldazaSpacing.gutter).semantics {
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
