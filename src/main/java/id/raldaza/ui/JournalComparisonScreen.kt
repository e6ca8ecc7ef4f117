/*
 * Shows two plantings of one field side by side, or stacked on narrow or large-text screens, and
 * compares one finished report from each: photo, date, planting age and notes. Report pages for
 * each planting load into a shared per-planting history map, with a generation counter so only the
 * newest load may write. The chosen report per planting is kept as a flat saved long array, and
 * `chosenReport` turns it into what is shown. Two bottom sheets change the planting pair and the
 * chosen reports, and each applies its draft only on confirm.
 */
package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.Report
import id.raldaza.api.StorageClient
import id.raldaza.plantings.comparisonDatesDiffer
import id.raldaza.plantings.journalAge
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun JournalComparisonScreen(
    units: List<ManagedPlanting>, field: ManagedField, token: String, timezone: String?,
    api: RaldazaApi, storage: StorageClient, onBack: () -> Unit, onOpen: (Long) -> Unit
) {
    // Needs at least two plantings in `units`, or the index throws; both saved ids reset when the
    // field or token changes.
    var leftId by rememberSaveable(field.id, token) { mutableStateOf(units[0].id) }
    var rightId by rememberSaveable(field.id, token) { mutableStateOf(units[1].id) }
    // A saved id that is no longer in `units` falls back to the first planting.
    val left = units.firstOrNull { it.id == leftId } ?: units[0]
    // The right planting is never the left one; if the saved id is missing or equals the left, the
    // first other planting is used, and this throws when no other exists.
    val right = units.firstOrNull { it.id == rightId && it.id != left.id } ?: units.first { it.id != left.id }
    val pair = listOf(left, right)
    // Holds the history per planting id, and a new field or token drops all loaded pages.
    val histories = remember(field.id, token) { mutableStateMapOf<Long, ComparisonHistory>() }
    // Plain map, not observed by Compose; only `loadComparisonHistory` reads it, to drop results
    // of superseded loads.
    val generations = remember(field.id, token) { mutableMapOf<Long, Int>() }
    // Chosen reports saved as flat [plantingId, reportId, ...] pairs.
    var chosenFlat by rememberSaveable(field.id, token) { mutableStateOf(longArrayOf()) }
    // Pairs the saved array back up, e.g. [7, 42, 9, 50] becomes {7=42, 9=50}, so planting 7 shows
    // report 42.
    val chosen = chosenFlat.toList().chunked(2).associate { it[0] to it[1] }
    // Incrementing this restarts the load effect, which reloads both plantings.
    var retry by remember { mutableIntStateOf(0) }
    var plantingPicker by remember { mutableStateOf(false) }
    var historyPicker by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A reload keeps the pages already loaded, while `more` fetches only the next page.
    suspend fun load(planting: ManagedPlanting, more: Boolean = false) = loadComparisonHistory(histories, generations, api, token, planting.id, more)

    // Each planting loads in its own child coroutine, so one slow or failing load does not hold
    // back the other; a change of pair, token or retry cancels the running loads.
    LaunchedEffect(left.id, right.id, token, retry) { pair.forEach { launch { load(it) } } }

    Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas), horizontalAlignment = Alignment.Start) {
        RaldazaTopHeader("Bandingkan", onBack = onBack, actionLabel = "Ganti tanaman", onAction = { plantingPicker = true }, actionIcon = Icons.Rounded.SwapHoriz) {
            Text(field.name, color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
        }
        // Shows the refresh indicator while either history is loading, and a pull-to-refresh bumps
        // `retry`.
        DataRefreshBox(histories.values.any { it.loading }, { retry++ }, Modifier.weight(1f)) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Stack the plantings when two identity columns do not fit side by side.
                val stacked = maxWidth / LocalDensity.current.fontScale < RaldazaSpacing.identityMinWidth * 2 + RaldazaSpacing.gutter * 2
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg)) {
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg)) {
                        Text(if (chosen.isEmpty()) "Catatan terbaru" else "Catatan pilihan", Modifier.alignByBaseline(), style = MaterialTheme.typography.titleMedium)
                        TextButton({ historyPicker = true }) { Text("Lihat catatan") }
                    }
                    // Warns whenever the two shown reports fall on different dates, as judged by
                    // `comparisonDatesDiffer` with the user's timezone.
                    if (comparisonDatesDiffer(chosenReport(histories, chosen, left), chosenReport(histories, chosen, right), timezone)) {
                        InfoBanner("Tanggal catatan berbeda. Perhatikan waktu dan umur tanaman saat membandingkan.", BannerType.Warning)
                    }
                    // Stacked mode gives each planting a full-width block with all its details,
                    // followed by a divider.
                    if (stacked) pair.forEach { planting ->
                        Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                            ComparisonIdentity(planting)
                            val report = chosenReport(histories, chosen, planting)
                            ComparisonMedia(report, histories[planting.id], storage, planting.name ?: planting.crop_name) { scope.launch { load(planting) } }
                            ComparisonTime(report, planting, timezone)
                            ComparisonNotes(report)
                            TextButton({ onOpen(planting.id) }) { Text("Lihat ${planting.name ?: planting.crop_name}") }
                        }
                        HorizontalDivider(color = RaldazaPalette.line)
                    } else {
                        ComparisonRow(pair) { ComparisonIdentity(it) }
                        ComparisonRow(pair) { planting ->
                            ComparisonMedia(chosenReport(histories, chosen, planting), histories[planting.id], storage, planting.name ?: planting.crop_name) { scope.launch { load(planting) } }
                        }
                        ComparisonRow(pair) { ComparisonTime(chosenReport(histories, chosen, it), it, timezone) }
                        HorizontalDivider(color = RaldazaPalette.line); Text("Kondisi dan catatan petani", color = RaldazaPalette.muted, style = MaterialTheme.typography.labelLarge)
                        ComparisonRow(pair) { planting ->
                            ComparisonNotes(chosenReport(histories, chosen, planting))
                        }
                        ComparisonRow(pair) { planting ->
                            TextButton({ onOpen(planting.id) }) { Text("Lihat ${planting.name ?: planting.crop_name}") }
                        }
                    }
                }
            }
        }
    }
    // The sheet content leaves composition when closed, so the drafts below restart from the
    // current pair each time it opens.
    if (plantingPicker) ModalBottomSheet({ plantingPicker = false }, sheetState = rememberModalBottomSheetState(true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg)) {
            Text("Pilih dua tanaman", style = MaterialTheme.typography.titleLarge)
            val options = units.map { it.id.toString() to (it.name ?: it.crop_name) }
            var first by remember { mutableStateOf(left.id.toString()) }
            var second by remember { mutableStateOf(right.id.toString()) }
            // Each list leaves out the planting picked in the other, so the two drafts cannot
            // match through the menus.
            CustomerChoice("Tanaman pertama", first, options.filter { it.first != second }, true) { first = it }
            CustomerChoice("Tanaman kedua", second, options.filter { it.first != first }, true) { second = it }
            // Setting both ids changes `left.id` and `right.id`, which restarts the load effect
            // for the new pair.
            RaldazaButton("Tampilkan perbandingan", { leftId = first.toLong(); rightId = second.toLong(); plantingPicker = false }, enabled = first != second)
        }
    }
    if (historyPicker) {
        // Draft selection of report per planting, applied only on confirm.
        val selection = remember(left.id, right.id) {
            mutableStateMapOf<Long, Long>().apply { pair.forEach { planting -> chosenReport(histories, chosen, planting)?.let { put(planting.id, it.id) } } }
        }
        ModalBottomSheet({ historyPicker = false }, sheetState = rememberModalBottomSheetState(true)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                Text("Catatan yang dibandingkan", style = MaterialTheme.typography.titleLarge)
                pair.forEach { planting ->
                    Text(planting.name ?: planting.crop_name, style = MaterialTheme.typography.titleMedium)
                    val history = histories[planting.id]
                    val reports = history?.rows.orEmpty()
                    val current = selection[planting.id]?.toString().orEmpty()
                    // The menu is disabled while a planting has no finished reports, and picking
                    // one only changes the draft.
                    CustomerChoice("Catatan ${planting.name ?: planting.crop_name}", current, reports.map { it.id.toString() to journalDate(it, timezone) }, reports.isNotEmpty()) { selected -> selection[planting.id] = selected.toLong() }
                    if (history?.loading == true) DataSkeleton(compact = true)
                    // Errors stay next to the planting they belong to, and retry reloads just that
                    // planting.
                    history?.error?.let { InfoBanner(it, BannerType.Error); TextButton({ scope.launch { load(planting) } }) { Text("Coba lagi ${planting.name ?: planting.crop_name}") } }
                    if (reports.isEmpty() && history?.loading != true) Text("Belum ada catatan selesai", color = RaldazaPalette.muted)
                    // Only offered while the last page was full, and disabled during a load so
                    // pages are not requested twice.
                    if (history?.more == true) TextButton({ scope.launch { load(planting, true) } }, enabled = !history.loading) { Text("Catatan lebih lama ${planting.name ?: planting.crop_name}") }
                }
                // Flattens the draft, e.g. {7=42, 9=50} becomes [7, 42, 9, 50]; a planting missing
                // from the draft shows its newest report.
                RaldazaButton("Gunakan catatan ini", { chosenFlat = selection.flatMap { (id, report) -> listOf(id, report) }.toLongArray(); historyPicker = false })
                // An empty choice makes both plantings show their newest report and the title read
                // "Catatan terbaru".
                TextButton({ chosenFlat = longArrayOf(); historyPicker = false }) { Text("Reset") }
            }
        }
    }
}

/**
 * A plain load refetches pages 1 through the last loaded page, so an expanded history stays
 * expanded, e.g. page 3 reloads pages 1, 2 and 3. With `more`, only the next page is fetched, e.g.
 * page 4, and appended to the rows already held.
 */
internal suspend fun loadComparisonHistory(histories: SnapshotStateMap<Long, ComparisonHistory>, generations: MutableMap<Long, Int>, api: RaldazaApi, token: String, plantingId: Long, more: Boolean = false) {
    val current = histories[plantingId] ?: ComparisonHistory()
    // Requests for more are dropped while a load runs or after a short page showed there is
    // nothing left.
    if (more && (current.loading || !current.more)) return
    // Each load gets a generation; only the latest one may write its result.
    val generation = (generations[plantingId] ?: 0) + 1
    generations[plantingId] = generation
    // Old rows stay visible during the load and any earlier error is cleared.
    histories[plantingId] = current.copy(loading = true, error = null)
    // `maxOf` makes a history with no pages yet fetch page 1.
    val loadedPage = if (more) current.page + 1 else maxOf(1, current.page)
    val firstPage = if (more) loadedPage else 1
    val rows = if (more) current.rows.toMutableList() else mutableListOf()
    var fetched = 0
    try {
        for (nextPage in firstPage..loadedPage) {
            val results = api.reports(token, plantingId, nextPage, true)
            // Only the size of the last fetched page counts, and it is taken before the filter, so
            // a full page of unfinished uploads still signals more.
            fetched = results.size
            // Only reports whose upload is complete can be compared.
            rows += results.filter { report -> report.upload_status == "complete" }
        }
        // Drops repeated report ids, keeping the first; `more` is true only when the last page
        // held exactly 25 reports.
        if (generations[plantingId] == generation) histories[plantingId] = ComparisonHistory(rows.distinctBy { report -> report.id }, loadedPage, fetched == 25, false)
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        // A failed load keeps the previous rows and page and only records the error message.
        if (generations[plantingId] == generation) histories[plantingId] = current.copy(loading = false, error = "Catatan belum dapat dimuat. Coba lagi.")
    }
}

/**
 * With no entry for the planting, its newest report is used; with an entry whose report is not
 * among the loaded rows, it returns null. E.g. chosen {7=42}: planting 7 with rows [50, 42] gives
 * 42, planting 7 with rows [50] gives null, and planting 9 with rows [60, 61] gives 60.
 */
private fun chosenReport(histories: Map<Long, ComparisonHistory>, chosen: Map<Long, Long>, planting: ManagedPlanting): Report? {
    val rows = histories[planting.id]?.rows.orEmpty()
    return rows.firstOrNull { it.id == chosen[planting.id] } ?: rows.firstOrNull().takeUnless { planting.id in chosen }
}

@Composable
private fun ComparisonRow(plantings: List<ManagedPlanting>, content: @Composable (ManagedPlanting) -> Unit) {
    // Each planting gets an equal-weight column, so both sides keep the same width whatever their
    // content.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.Top) {
        plantings.forEach { item -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) { content(item) } }
    }
}

@Composable internal fun ComparisonIdentity(planting: ManagedPlanting) {
    Text(planting.name ?: planting.crop_name, style = MaterialTheme.typography.titleMedium); TreatmentLabel(planting.category, planting.treatment)
}

/**
 * The booster category gets the booster colours, and every other category gets the primary ones.
 */
@Composable fun TreatmentLabel(category: String, treatment: String?) {
    val booster = category == "booster"
    Surface(shape = MaterialTheme.shapes.small, color = if (booster) RaldazaPalette.boosterSubtle else RaldazaPalette.primarySubtle, contentColor = if (booster) RaldazaPalette.booster else RaldazaPalette.primary) {
        Text(treatmentName(category, treatment), Modifier.padding(horizontal = RaldazaSpacing.sm, vertical = RaldazaSpacing.xs), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable private fun ComparisonMedia(report: Report?, history: ComparisonHistory?, storage: StorageClient, name: String, onRetry: () -> Unit) {
    // An error appears above the photo only when a report is still shown; without a report, the
    // placeholder below shows it instead.
    history?.error?.takeIf { report != null }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall); TextButton(onRetry) { Text("Coba lagi $name") } }
    // Uses the first entry of `photo_urls`, or `photo_url` when that list is null or empty.
    val url = report?.photo_urls?.firstOrNull() ?: report?.photo_url
    if (report != null && url != null) JournalImage(url, storage, "Foto $name", RaldazaSpacing.comparisonCover)
    else Box(Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.comparisonCover), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            // The branches are checked in order: a report with no photo, then a finished load that
            // has an error, rows but no usable choice, or no rows, and a skeleton while loading or
            // before any history exists.
            when {
                report != null -> Text("Tanpa foto", color = RaldazaPalette.muted)
                history?.loading == false -> {
                    if (history.error != null) { Text(history.error, color = MaterialTheme.colorScheme.error); TextButton(onRetry) { Text("Coba lagi $name") } }
                    else if (history.rows.isNotEmpty()) Text("Catatan pilihan tidak tersedia. Pilih catatan lain.", color = RaldazaPalette.muted)
                    else Text("Belum ada catatan", color = RaldazaPalette.muted)
                }
                else -> DataSkeleton(compact = true)
            }
        }
    }
}

@Composable private fun ComparisonTime(report: Report?, planting: ManagedPlanting, timezone: String?) {
    // Without a report, no date or age is shown.
    if (report == null) return
    Text(journalDate(report, timezone), color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
    // The age line appears only when `journalAge` gives a value for the report and the planting's
    // start date.
    journalAge(report, planting.start_date, timezone)?.let { Text("Umur $it hari", color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall) }
}

@Composable private fun ComparisonNotes(report: Report?) {
    report?.condition?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
    report?.condition_note?.takeIf { it.isNotBlank() }?.let { Text(it) }
    // A blank or missing farmer note shows a muted placeholder instead of the note text.
    Text(report?.farmer_note?.takeIf { it.isNotBlank() } ?: "Belum ada catatan teks", color = if (report?.farmer_note.isNullOrBlank()) RaldazaPalette.muted else RaldazaPalette.ink)
}
