/*
 * Builds the multi-step add and edit forms for fields, farmers and plantings. CustomerWizard hands
 * off to CustomerWizardForm, which seeds a CustomerDraft from customerWizardDraft, keeps the step,
 * errors, password, photo and block states in remembered holders, and draws the page for its kind;
 * planting pages come from PlantingWizardPage, which reports every edit back through onChange.
 * Moving forward checks the current step with the draft's error functions and, on the last step,
 * launches customerWizardSave with those holders. From a planting form, creating a field or farmer
 * swaps in a nested form of that kind, and its saved id is put into the planting draft.
 */
package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType

import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerDraft
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.formatReportDate
import id.raldaza.ui.components.RaldazaCard
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.components.SummaryDivider
import id.raldaza.ui.components.SummaryRow
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import id.raldaza.api.RegionChoice
import id.raldaza.customer.BlockDraft
import id.raldaza.customer.DescriptionSuggestion
import id.raldaza.customer.FertilizerDraft
import id.raldaza.customer.customerSteps
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaOutlinedButton
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.StepProgress
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlin.uuid.Uuid

/**
 * Draws one page of the planting wizard. It never changes the draft itself: every edit is a copy
 * passed to onChange. Step 2 has three forms: the block scheme choice while the draft has blocks
 * and configuringBlocks is false, the block inputs once configuringBlocks is true, and the
 * treatment choice when the draft has no blocks. Any step past 3 is the review, whose edit links
 * call onEdit with the step to return to.
 */
@Composable
internal fun PlantingWizardPage(step: Int, draft: CustomerDraft, state: CustomerState, controller: CustomerController, planting: ManagedPlanting?, userId: Long, configuringBlocks: Boolean, activeBlock: String, errors: Map<String, String>, onChange: (CustomerDraft) -> Unit, onActiveBlock: (String) -> Unit, onNewField: () -> Unit, onNewCrop: () -> Unit, onNewFarmer: () -> Unit, onDate: () -> Unit, onEdit: (Int) -> Unit) {
    // Every control is turned off while the controller reports busy, so nothing can change
    // mid-request.
    val enabled = !state.busy
    // An edited planting that already has a block_type keeps its field, crop and block scheme.
    // Other cards are turned off, the add buttons are hidden and only the current scheme is
    // listed.
    val blockLocked = planting?.block_type != null
    // The draft keeps ids as strings, so ids are compared through toString. A blank or unknown id
    // gives null here and an empty name further down.
    val field = state.fields.firstOrNull { it.id.toString() == draft.fieldId }
    val crop = state.crops.firstOrNull { it.id.toString() == draft.cropId }
    // Example: with userId 7 and draft.reporter "7" the label is the self label. For any other id
    // it is that farmer's name, then the planting's farmer_name, then an empty string.
    val reporter = if (draft.reporter == userId.toString()) "Saya sendiri" else state.farmers.firstOrNull { it.id.toString() == draft.reporter }?.name ?: planting?.farmer_name.orEmpty()
    if (step == 0) {
        WizardIntro("Pilih lahan", "Tanaman harus terhubung ke lahan. Pilih lahan yang sudah ada atau buat lahan baru di sini.")
        Text("Lahan", style = MaterialTheme.typography.labelMedium)
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // A card is selected when its id matches draft.fieldId. When blockLocked is true, only
            // the selected card stays enabled.
            state.fields.forEach { WizardChoiceCard(it.name, it.village_name, it.id.toString() == draft.fieldId, enabled && (!blockLocked || it.id.toString() == draft.fieldId)) { onChange(draft.copy(fieldId = it.id.toString())) } }
        }
        ErrorMessage(errors["fieldId"])
        // With a locked planting the field cannot change, so creating one is not offered.
        if (!blockLocked) {
            // onNewField makes CustomerWizardForm show a nested field form. Its saved id becomes
            // draft.fieldId, and the wizard comes back to this step.
            WizardAddButton("Buat lahan baru", enabled, onNewField)
            WizardHint("Setelah lahan disimpan, Anda kembali ke langkah ini.")
        }
    } else if (step == 1) {
        WizardIntro("Pilih jenis tanaman", "Beri nama tanaman agar mudah dikenali, lalu pilih jenisnya.")
        // The display name is free text kept in draft.name. Its errors come from
        // plantingStepErrors under the key "name".
        WizardInput("Nama tanaman", draft.name, errors["name"], enabled, onValue = { onChange(draft.copy(name = it)) })
        WizardHint("Contoh nama: Kopi Lahan Utara.")
        Text("Jenis tanaman", style = MaterialTheme.typography.labelMedium)
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // The trailing true turns on the crop icon for these cards.
            state.crops.forEach { WizardChoiceCard(it.name, null, it.id.toString() == draft.cropId, enabled && (!blockLocked || it.id.toString() == draft.cropId), true) { onChange(draft.copy(cropId = it.id.toString())) } }
            // If the planting's crop type is no longer in state.crops, it is shown as a disabled card,
            // selected while the draft keeps it. This keeps the current crop visible even though it
            // cannot be chosen again.
            planting?.takeIf { item -> state.crops.none { it.id == item.crop_type_id } }?.let { WizardChoiceCard("${it.crop_name} (nonaktif)", null, it.crop_type_id.toString() == draft.cropId, false, true) {} }
            // The empty notice appears only for a new planting. When editing, the inactive-crop
            // card above may still fill the list.
            if (state.crops.isEmpty() && planting == null) Text("Belum ada jenis tanaman.", color = RaldazaPalette.mutedStrong)
        }
        ErrorMessage(errors["cropId"])
        if (!blockLocked) {
            WizardAddButton("Daftarkan jenis tanaman baru", enabled, onNewCrop)
            WizardHint("Jenis baru akan ditambahkan ke daftar jenis tanaman Anda.")
        }
    } else if (step == 2 && draft.blocks.isNotEmpty() && !configuringBlocks) {
        // The crop name falls back to the planting's crop_name, so an inactive crop is still
        // named.
        WizardIntro("Tentukan blok budidaya", "Pilih skema blok untuk ${crop?.name ?: planting?.crop_name.orEmpty()} di ${field?.name.orEmpty()}. Buat satu blok atau dua blok untuk dibandingkan.")
        // This branch only runs with at least one block, so first() cannot fail. Example: blocks
        // of types helios and non_helios give "both".
        val selectedType = if (draft.blocks.size == 2) "both" else draft.blocks.first().type
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // Three schemes are offered. When locked, the filter keeps only the current one, and
            // it is shown disabled. Choosing "both" passes both block types to selectBlocks; the
            // other choices pass their single type.
            listOf(Triple("helios", "Hanya Blok Helios", "Satu blok dengan persiapan dan jurnal Helios."), Triple("non_helios", "Hanya Blok Non-Helios", "Satu blok dengan persiapan dan jurnal Non-Helios."), Triple("both", "Keduanya (Komparasi 2 Blok)", "Dua blok untuk membandingkan perkembangan, dengan pupuk dan jurnal terpisah.")).filter { !blockLocked || it.first == selectedType }.forEach { (value, label, detail) ->
                WizardChoiceCard(label, detail, selectedType == value, enabled && !blockLocked, badge = when (value) { "helios" -> "BLOK HELIOS"; "both" -> "KOMPARASI"; else -> "NON-HELIOS" }, purple = value == "helios") { onChange(draft.selectBlocks(if (value == "both") listOf("helios", "non_helios") else listOf(value))) }
            }
        }
        // Only errors under the exact key "blocks" reach this page, because the validation in
        // CustomerWizardForm's next filters out the rest.
        ErrorMessage(errors["blocks"])
        InfoBanner("Setiap blok punya luas (m²), persiapan pupuk awal, dan jurnal pengamatan sendiri.", BannerType.Info)
    } else if (step == 2 && draft.blocks.isNotEmpty()) {
        // Reached once configuringBlocks is true. The title depends on whether there are one or
        // two blocks.
        WizardIntro(if (draft.blocks.size == 2) "Setup 2 blok komparasi" else "Konfigurasi blok", "Isi luas dan persiapan setiap blok. Pupuk dapat berbeda antarblok.")
        // Note suggestions are looked up under "plantings" for the chosen crop. A cropId that is
        // not a number passes null.
        BlockInputs(draft, errors, enabled, { controller.descriptionSuggestions("plantings", draft.cropId.toLongOrNull(), it) }, activeBlock, onActiveBlock, onChange)
    } else if (step == 2) {
        // Reached when the draft has no blocks, as for an edited planting whose block_type is
        // null. Its category and treatment are edited instead.
        WizardIntro("Perlakuan tanaman", "Identitas perlakuan tanaman lama tetap dipertahankan.")
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            listOf("booster" to "Booster", "organic" to "Organik", "custom" to "Lainnya").forEach { (value, label) ->
                WizardChoiceCard(label, null, draft.category == value, enabled) { onChange(draft.copy(category = value)) }
            }
        }
        // A treatment name is only asked for under the "custom" category.
        if (draft.category == "custom") WizardInput("Nama perlakuan", draft.treatment, errors["treatment"], enabled, onValue = { onChange(draft.copy(treatment = it)) })
    } else if (step == 3) {
        // The reporter part of the title and the reporter choice appear only when the team feature
        // is on.
        WizardIntro(if (state.teamEnabled) "Pelapor & waktu tanam" else "Waktu tanam", "Lengkapi waktu awal penanaman jika sudah diketahui. Catat perkembangan kapan saja.")
        if (state.teamEnabled) {
            // The user comes first, under their own id, followed by every farmer in state. The
            // chosen id string goes into draft.reporter.
            CustomerChoice("Pelapor", draft.reporter, listOf(userId.toString() to "Saya sendiri") + state.farmers.map { it.id.toString() to it.name }, enabled) { onChange(draft.copy(reporter = it)) }
            ErrorMessage(errors["reporter"])
            // onNewFarmer swaps in a nested farmer form. The farmer's saved id becomes
            // draft.reporter.
            WizardAddButton("Buat akun petani", enabled, onNewFarmer)
        } else Text("Pencatat: $reporter", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium)
        Text("Mulai ditanam · opsional", style = MaterialTheme.typography.labelMedium)
        // onDate opens the date dialog held by CustomerWizardForm. The button shows the formatted
        // draft date once one is set.
        OutlinedButton(onDate, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action), enabled, shape = MaterialTheme.shapes.large, colors = ButtonDefaults.outlinedButtonColors(containerColor = RaldazaPalette.surface, contentColor = RaldazaPalette.ink)) { Icon(Icons.Outlined.CalendarToday, null, Modifier.size(RaldazaSpacing.badgeIcon)); Spacer(Modifier.width(RaldazaSpacing.sm)); Text(if (draft.startDate.isBlank()) "Pilih tanggal mulai" else formatReportDate(draft.startDate), Modifier.weight(1f)) }
        ErrorMessage(errors["startDate"])
        // A blank startDate means not yet planted. Clearing it is offered only while a date is
        // set.
        if (draft.startDate.isNotBlank()) TextButton({ onChange(draft.copy(startDate = "")) }, enabled = enabled) { Text("Tandai belum ditanam") }
        // The estimate stays as text in the draft. Any numeric check is reported under the key
        // "harvestDays".
        WizardInput("Estimasi panen (hari, opsional)", draft.harvestDays, errors["harvestDays"], enabled, KeyboardType.Number, onValue = { onChange(draft.copy(harvestDays = it)) })
        WizardHint("Estimasi dihitung sejak mulai ditanam. Tanggal bisa dilengkapi nanti.")
        // A planting-wide note is asked for only without blocks. With blocks, each block has its
        // own notes in BlockInputs.
        if (draft.blocks.isEmpty()) DescriptionInput("Catatan tanam (opsional)", draft.description, errors["description"], enabled, suggestions = { controller.descriptionSuggestions("plantings", draft.cropId.toLongOrNull(), it) }, onChange = { onChange(draft.copy(description = it)) })
    } else {
        WizardIntro("Periksa tanaman", "Pastikan data sudah benar sebelum disimpan.")
        RaldazaCard {
            // A null onEdit removes the field row's edit link when the field is locked.
            SummaryRow("Lahan", field?.name.orEmpty(), onEdit = if (blockLocked) null else ({ onEdit(0) }))
            SummaryDivider()
            SummaryRow("Jenis tanaman", "${crop?.name ?: planting?.crop_name.orEmpty()}\n${draft.name}", onEdit = { onEdit(1) })
            SummaryDivider()
            // Without blocks this row shows the treatment name; with blocks it shows the count,
            // for example "2 blok".
            SummaryRow("Blok", if (draft.blocks.isEmpty()) treatmentName(draft.category, draft.treatment) else "${draft.blocks.size} blok", onEdit = { onEdit(2) })
            // The reporter row appears only with the team feature. Its edit link goes to step 3,
            // the same as the planting time row.
            if (state.teamEnabled) { SummaryDivider(); SummaryRow("Pelapor", reporter, onEdit = { onEdit(3) }) }
            SummaryDivider()
            // The first line is the start date or a not-filled note. The harvest estimate is added
            // on a second line only when it is set.
            SummaryRow("Waktu tanam", (if (draft.startDate.isBlank()) "Tanggal belum diisi" else formatReportDate(draft.startDate)) + if (draft.harvestDays.isNullOrBlank()) "" else "\nEstimasi panen ${draft.harvestDays} hari", onEdit = { onEdit(3) })
        }
        // One card is drawn per block. Helios blocks use the booster color for their border and
        // labels.
        draft.blocks.forEach { block ->
            val purple = block.type == "helios"
            Surface(shape = MaterialTheme.shapes.large, color = RaldazaPalette.surface, border = BorderStroke(RaldazaSpacing.border, if (purple) RaldazaPalette.booster else RaldazaPalette.line)) {
                Column(Modifier.fillMaxWidth().padding(RaldazaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                    Text(if (purple) "BLOK HELIOS" else "BLOK NON-HELIOS", color = if (purple) RaldazaPalette.booster else RaldazaPalette.mutedStrong, style = MaterialTheme.typography.labelSmall); Text("${block.area} m²", style = MaterialTheme.typography.titleMedium); SummaryDivider()
                    if (block.fertilizers.isEmpty()) Text("Pupuk persiapan belum ditambahkan.", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
                    // Each preparation fertilizer lists its name, plus its notes when they are not
                    // blank.
                    block.fertilizers.forEach { fertilizer -> Text(fertilizer.name, style = MaterialTheme.typography.bodyMedium); if (fertilizer.notes.isNotBlank()) Text(fertilizer.notes, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) }
                    if (block.description.isNotBlank()) Text(block.description, style = MaterialTheme.typography.bodySmall)
                    Text("Jurnal pengamatan terpisah", color = if (purple) RaldazaPalette.booster else RaldazaPalette.mutedStrong, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The total comes from totalBlockArea over all blocks and is shown only when there are
        // blocks.
        if (draft.blocks.isNotEmpty()) Surface(shape = MaterialTheme.shapes.large, color = RaldazaPalette.primarySubtle) { SummaryRow("Total luas tanaman", "${draft.totalBlockArea()} m²") }
    }
}

/**
 * The title carries heading semantics so accessibility services can move between wizard pages by
 * heading.
 */
@Composable
private fun WizardIntro(title: String, subtitle: String) { Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) { Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium); Text(subtitle, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium) } }

/**
 * A full-width radio-style card. The whole surface is the selectable target, and the selected
 * state changes its fill, border width and title color. An optional badge uses the booster colors
 * when purple is true.
 */
@Composable
private fun WizardChoiceCard(title: String, subtitle: String?, selected: Boolean, enabled: Boolean, cropIcon: Boolean = false, badge: String? = null, purple: Boolean = false, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick), MaterialTheme.shapes.large, color = if (selected) RaldazaPalette.primarySubtle else RaldazaPalette.surface, border = BorderStroke(if (selected) RaldazaSpacing.border else RaldazaSpacing.stroke, if (selected) RaldazaPalette.primary else RaldazaPalette.line)) {
        Row(Modifier.padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm).heightIn(min = RaldazaSpacing.touch), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // The radio button has no click handler of its own. It only shows the state, and the
            // surrounding selectable surface takes the tap and the radio role.
            RadioButton(selected, null, enabled = enabled)
            if (cropIcon) Icon(Icons.Outlined.Grass, null, Modifier.size(RaldazaSpacing.badgeIcon), tint = RaldazaPalette.primary)
            // The badge sits above the title, and the subtitle follows it only when it is given.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) { badge?.let { Text(it, modifier = Modifier.background(if (purple) RaldazaPalette.boosterSubtle else RaldazaPalette.chipMint, MaterialTheme.shapes.small).padding(horizontal = RaldazaSpacing.sm, vertical = RaldazaSpacing.xs), color = if (purple) RaldazaPalette.booster else RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall) }; Text(title, color = if (selected) RaldazaPalette.primary else RaldazaPalette.ink, style = MaterialTheme.typography.titleMedium); subtitle?.let { Text(it, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) } }
        }
    }
}

/**
 * A full-width add action with a dashed outline drawn by dashedBorder.
 */
@Composable
private fun WizardAddButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    // The minimum height keeps the add action as tall as the other action buttons.
    TextButton(onClick, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action).dashedBorder(RaldazaPalette.outlineStrong, MaterialTheme.shapes.large), enabled, shape = MaterialTheme.shapes.large) { Icon(Icons.Outlined.Add, null, Modifier.size(RaldazaSpacing.badgeIcon)); Spacer(Modifier.width(RaldazaSpacing.sm)); Text(title, style = MaterialTheme.typography.titleSmall) }
}

/**
 * The workspace's add and edit form for one section: fields (identity, region, location with an
 * optional photo, review), farmers (identity, access, review) or plantings (field, crop, blocks or
 * treatment, reporter and dates, review). [editId] is the id of the item edited in that section,
 * null for a new one; [initialFieldId] preselects the field of a new planting.
 */
@Composable
fun CustomerWizard(
    section: String,
    editId: Long?,
    state: CustomerState,
    controller: CustomerController,
    ownerId: Long,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    initialFieldId: Long? = null,
) {
    // The saved id the form reports is dropped here. Only nested forms use it.
    CustomerWizardForm(section, editId, state, controller, ownerId, initialFieldId, onClose) { onSaved() }
}

/**
 * Draws the form for one kind and calls itself for nested field and farmer forms. onSaved receives
 * an optional id, which a nested form's parent writes into its planting draft.
 */
@Composable
private fun CustomerWizardForm(
    kind: String,
    editId: Long?,
    state: CustomerState,
    controller: CustomerController,
    ownerId: Long,
    initialFieldId: Long?,
    onClose: () -> Unit,
    onSaved: (Long?) -> Unit,
) {
    // Editing changes the titles and the password hint, and it is passed to every step validation.
    val editing = editId != null
    // Only a planting form looks up its planting. A null editId matches nothing, so a new planting
    // gets null.
    val planting = if (kind == "plantings") state.plantings.firstOrNull { it.id == editId } else null
    // The step titles from customerSteps are used as the page intros. lastIndex is always the
    // review step.
    val steps = customerSteps(kind)
    val last = steps.lastIndex
    // The states customerWizardSave reads and writes.
    val draftState = remember { mutableStateOf(customerWizardDraft(kind, editId, state, ownerId, initialFieldId)) }
    // Every form opens on step 0, whatever it edits.
    val stepState = remember { mutableStateOf(0) }
    val errorsState = remember { mutableStateOf(emptyMap<String, String>()) }
    // The password and its confirmation are kept outside the draft. For that reason close checks
    // the password by itself, while the confirmation alone does not count as an edit.
    val passwordState = remember { mutableStateOf("") }
    val confirmationState = remember { mutableStateOf("") }
    // Holds the bytes of a newly picked field photo; null means no new photo. The preview below is
    // decoded from it.
    val photoBytesState = remember { mutableStateOf<ByteArray?>(null) }
    // This holder is only read and written by customerWizardSave.
    val savedFieldIdState = remember { mutableStateOf<Long?>(null) }
    // Only matters on planting step 2. It switches the page from the scheme choice to the block
    // inputs, and back undoes it before leaving the step.
    val configuringBlocksState = remember { mutableStateOf(false) }
    // Holds the type of the block whose inputs are shown. When it is null, the first block's type
    // is used.
    val activeBlockState = remember { mutableStateOf<String?>(null) }
    // The message from a failed save. Moving forward or back clears it.
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    // The starting draft is remembered once, so close can tell whether anything was edited.
    val initialDraft = remember { draftState.value }
    var draft by draftState
    var step by stepState
    var errors by errorsState
    var configuringBlocks by configuringBlocksState
    // These flags open the discard dialog and the date dialog.
    var discardOpen by remember { mutableStateOf(false) }
    var dateOpen by remember { mutableStateOf(false) }
    // Shows the inline crop-type form on planting step 1.
    var creatingCrop by remember { mutableStateOf(false) }
    var cropName by remember { mutableStateOf("") }
    var photoError by remember { mutableStateOf<String?>(null) }
    var photoPreview by remember { mutableStateOf<ImageBitmap?>(null) }
    // A field or farmer made from inside the planting wizard opens its own wizard in place of this
    // one; once saved it is chosen in the planting draft, which stays at the same step.
    var nested by remember { mutableStateOf<String?>(null) }
    // Saves are suspend calls, launched in this scope so they are tied to the form's composition.
    val scope = rememberCoroutineScope()
    val enabled = !state.busy
    // Only field forms ask for a photo picker. Other kinds get a no-op action. A successful pick
    // clears any earlier picker error.
    val pickPhoto = if (kind == "fields") rememberFieldPhotoPicker(onPicked = { photoBytesState.value = it; photoError = null }, onError = { photoError = it }) else ({})
    // The preview is decoded again whenever a new set of bytes is picked.
    LaunchedEffect(photoBytesState.value) { photoPreview = customerWizardPhotoPreview(photoBytesState) }

    val nestedKind = nested
    // This return comes after all of this form's remember calls. The parent's draft, step and
    // other states therefore stay in composition while the nested form shows, and are intact when
    // it closes.
    if (nestedKind != null) {
        // Keying by kind keeps a nested field form and a nested farmer form from sharing
        // remembered state.
        key(nestedKind) {
            // A nested form always creates a new item with no preset field. Closing it just shows
            // this form again.
            CustomerWizardForm(nestedKind, null, state, controller, ownerId, null, { nested = null }) { savedId ->
                if (savedId != null) draft = if (nestedKind == "fields") draft.copy(fieldId = savedId.toString()) else draft.copy(reporter = savedId.toString())
                nested = null
            }
        }
        return
    }

    // The discard dialog appears only when the draft differs from its start, a password was typed
    // or a photo was picked; otherwise the form closes at once.
    val close = {
        if (draft != initialDraft || passwordState.value.isNotEmpty() || photoBytesState.value != null) discardOpen = true else onClose()
    }
    // Used by the review rows' edit links. Errors are cleared so that the target step does not
    // show stale ones.
    val goTo = { target: Int ->
        errors = emptyMap()
        step = target
    }
    // Back first clears errors and the save message. On planting step 2 it then leaves the block
    // inputs for the scheme choice, on later steps it goes one step back, and on step 0 it behaves
    // like close, which may ask to discard.
    val back = {
        errors = emptyMap()
        saveErrorState.value = null
        if (kind == "plantings" && step == 2 && configuringBlocks) configuringBlocks = false
        else if (step > 0) step -= 1
        else close()
    }
    // Validates the current step. If that passes, it moves forward, enters the block inputs or
    // saves on the last step. The label lets a failed check leave early.
    val next = next@{
        saveErrorState.value = null
        val found = when {
            // Field and farmer steps are checked together with the separate password and
            // confirmation.
            kind != "plantings" -> draft.errors(kind, step, editing, passwordState.value, confirmationState.value)
            // On the scheme choice only the "blocks" error counts. Block input errors such as
            // "blocks.0.area_m2" are held back until the block inputs are shown.
            step == 2 && draft.blocks.isNotEmpty() && !configuringBlocks -> draft.plantingStepErrors(2, editing).filterKeys { it == "blocks" }
            else -> draft.plantingStepErrors(step, editing)
        }
        errors = found
        if (found.isNotEmpty()) {
            // A block's error opens that block's inputs.
            if (kind == "plantings" && step == 2 && configuringBlocks) found.keys.firstOrNull { it.startsWith("blocks.") }?.split('.')?.getOrNull(1)?.toIntOrNull()?.let { draft.blocks.getOrNull(it) }?.let { activeBlockState.value = it.type }
            // The errors stay on screen and the step does not change.
            return@next
        }
        // Passing the scheme choice opens the block inputs instead of step 3. If the active type
        // is no longer among the blocks, as after switching from both blocks to Helios only, the
        // first block becomes active.
        if (kind == "plantings" && step == 2 && draft.blocks.isNotEmpty() && !configuringBlocks) {
            configuringBlocks = true
            if (draft.blocks.none { it.type == activeBlockState.value }) activeBlockState.value = draft.blocks.first().type
        } else if (step < last) {
            step += 1
        } else {
            // customerWizardSave gets the state holders themselves rather than their values. This
            // lets it read and set the step, errors and save message after it resumes.
            scope.launch {
                customerWizardSave(editId, kind, controller, onSaved, last, savedFieldIdState, draftState, passwordState, confirmationState, photoBytesState, errorsState, stepState, configuringBlocksState, activeBlockState, saveErrorState)
            }
        }
    }
    // System back is ignored while a request is running, the same as the header's back.
    BackHandler { if (!state.busy) back() }

    // Example: editing a farmer gives "Ubah petani", and a new planting gives "Tambah tanaman".
    val title = (if (editing) "Ubah " else "Tambah ") + when (kind) {
        "fields" -> "lahan"
        "farmers" -> "petani"
        else -> "tanaman"
    }
    Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
        RaldazaTopHeader(title, onBack = { if (!state.busy) close() }) {
            // The progress count starts at 1, so step 0 shows as the first step.
            StepProgress(step + 1, steps.size)
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(RaldazaSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
        ) {
            // Any kind other than fields and farmers is drawn as a planting.
            when (kind) {
                "fields" -> when (step) {
                    0 -> {
                        WizardIntro(steps[0], "Beri nama lahan agar mudah dikenali, lalu tambahkan catatan bila perlu.")
                        WizardInput("Nama lahan", draft.name, errors["name"], enabled, onValue = { draft = draft.copy(name = it) })
                        DescriptionInput("Catatan lahan (opsional)", draft.description, errors["description"], enabled, suggestions = { controller.descriptionSuggestions("fields", null, it) }, onChange = { draft = draft.copy(description = it) })
                    }
                    1 -> {
                        WizardIntro(steps[1], "Pilih wilayah lahan sampai desa/kelurahan.")
                        // The region inputs return a whole new draft, with lower levels cleared as
                        // needed.
                        RegionInputs(draft, state.provinces, controller, enabled) { draft = it }
                        // Only the village error is shown, since the village is the level that
                        // gets saved.
                        ErrorMessage(errors["village"])
                    }
                    2 -> {
                        WizardIntro(steps[2], "Isi titik koordinat lahan. Foto lahan boleh ditambahkan.")
                        WizardInput("Latitude", draft.latitude, errors["latitude"], enabled, KeyboardType.Decimal, onValue = { draft = draft.copy(latitude = it) })
                        WizardInput("Longitude", draft.longitude, errors["longitude"], enabled, KeyboardType.Decimal, onValue = { draft = draft.copy(longitude = it) })
                        Text("Foto lahan · opsional", style = MaterialTheme.typography.labelMedium)
                        // The preview shows only once decoding has produced an image.
                        photoPreview?.let { FieldPhotoPreview(it) }
                        RaldazaOutlinedButton(if (photoBytesState.value == null) "Ambil foto lahan" else "Ganti foto lahan", pickPhoto, enabled = enabled)
                        ErrorMessage(photoError)
                    }
                    else -> {
                        // Step 3 and any later step show the review under the last step's title.
                        WizardIntro(steps[last], "Pastikan data sudah benar sebelum disimpan.")
                        RaldazaCard {
                            SummaryRow("Nama lahan", draft.name, onEdit = { goTo(0) })
                            if (draft.description.isNotBlank()) { SummaryDivider(); SummaryRow("Catatan", draft.description, onEdit = { goTo(0) }) }
                            SummaryDivider()
                            // When the village name is blank, the village code is shown instead.
                            SummaryRow("Wilayah", draft.villageName.ifBlank { draft.village }, onEdit = { goTo(1) })
                            SummaryDivider()
                            SummaryRow("Titik lokasi", "${draft.latitude}, ${draft.longitude}", onEdit = { goTo(2) })
                            SummaryDivider()
                            // This row only reports whether new photo bytes were picked. An
                            // existing photo on an edited field is not shown here.
                            SummaryRow("Foto lahan", if (photoBytesState.value == null) "Tanpa foto baru" else "Foto dipilih", onEdit = { goTo(2) })
                        }
                        photoPreview?.let { FieldPhotoPreview(it) }
                    }
                }
                "farmers" -> when (step) {
                    0 -> {
                        WizardIntro(steps[0], "Isi nama dan nomor HP petani. Nomor ini dipakai petani untuk masuk.")
                        WizardInput("Nama petani", draft.name, errors["name"], enabled, onValue = { draft = draft.copy(name = it) })
                        WizardInput("Nomor HP", draft.phone, errors["phone"], enabled, KeyboardType.Phone, onValue = { draft = draft.copy(phone = it) })
                    }
                    1 -> {
                        WizardIntro(steps[1], if (editing) "Kosongkan password bila tidak ingin menggantinya." else "Buat password untuk akun petani.")
                        // The password goes into its own holder, never into the draft.
                        SecureField("Password", passwordState.value, state.busy, { passwordState.value = it })
                        ErrorMessage(errors["password"])
                        SecureField("Ulangi password", confirmationState.value, state.busy, { confirmationState.value = it })
                        ErrorMessage(errors["confirmation"])
                    }
                    else -> {
                        WizardIntro(steps[last], "Pastikan data sudah benar sebelum disimpan.")
                        RaldazaCard {
                            SummaryRow("Nama petani", draft.name, onEdit = { goTo(0) })
                            SummaryDivider()
                            SummaryRow("Nomor HP", draft.phone, onEdit = { goTo(0) })
                            SummaryDivider()
                            // The mask has a fixed length whatever the password's length. An empty
                            // password reads as unchanged when editing and as not filled
                            // otherwise.
                            SummaryRow("Password", if (passwordState.value.isNotEmpty()) "••••••••" else if (editing) "Tidak diubah" else "Belum diisi", onEdit = { goTo(1) })
                        }
                    }
                }
                else -> {
                    // The active block falls back to the first block's type, or to an empty string
                    // when there are no blocks.
                    PlantingWizardPage(
                        step, draft, state, controller, planting, ownerId, configuringBlocks,
                        activeBlockState.value ?: draft.blocks.firstOrNull()?.type.orEmpty(), errors,
                        onChange = { draft = it },
                        onActiveBlock = { activeBlockState.value = it },
                        onNewField = { nested = "fields" },
                        onNewCrop = { creatingCrop = true },
                        onNewFarmer = { nested = "farmers" },
                        onDate = { dateOpen = true },
                        onEdit = goTo,
                    )
                    // The inline crop form appears only on step 1 and below the crop list.
                    if (step == 1 && creatingCrop) {
                        RaldazaCard(Modifier.padding(bottom = RaldazaSpacing.sm)) {
                            Column(Modifier.padding(RaldazaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                                // Errors for this input come from the controller's validation map,
                                // using the first message under "name".
                                WizardInput("Nama jenis tanaman baru", cropName, state.validation["name"]?.firstOrNull(), enabled, onValue = { cropName = it })
                                RaldazaButton("Simpan jenis tanaman", {
                                    scope.launch {
                                        // The callback is given the new crop type's id. It selects
                                        // that crop in the draft and resets the inline form.
                                        controller.saveCropType(cropName) { id ->
                                            draft = draft.copy(cropId = id.toString())
                                            creatingCrop = false
                                            cropName = ""
                                        }
                                    }
                                }, enabled = cropName.isNotBlank(), loading = state.busy)
                                TextButton({ creatingCrop = false; cropName = "" }, Modifier.fillMaxWidth(), enabled, content = ComposableSingletonsCustomerWizard.cancelCropTypeLabel)
                            }
                        }
                    }
                }
            }
            // A failed save is shown at the end of the scrolling content, on whichever step the
            // save left the form.
            saveErrorState.value?.let { InfoBanner(it, BannerType.Error) }
        }
        // The primary action reads "Simpan" on the last step and "Lanjut" before it. Back is
        // offered from step 1 on, or while the block inputs are shown.
        BottomActionBar(
            primaryText = if (step == last) "Simpan" else "Lanjut",
            onPrimaryClick = next,
            primaryEnabled = enabled,
            loading = state.busy,
            secondaryText = if (step > 0 || configuringBlocks) "Kembali" else null,
            onSecondary = back,
        )
    }

    // Confirming the discard closes the form without saving. Dismissing it keeps the form as it
    // is.
    if (discardOpen) {
        AlertDialog(
            onDismissRequest = { discardOpen = false },
            confirmButton = { TextButton({ discardOpen = false; onClose() }, content = ComposableSingletonsCustomerWizard.discardInputLabel) },
            dismissButton = { TextButton({ discardOpen = false }, content = ComposableSingletonsCustomerWizard.continueEditingLabel) },
            title = { Text("Buang isian?") },
            text = ComposableSingletonsCustomerWizard.discardFormText,
        )
    }
    if (dateOpen) {
        // The picker works in UTC midnight milliseconds; the draft keeps the ISO date.
        val picker = rememberDatePickerState(initialSelectedDateMillis = runCatching { LocalDate.parse(draft.startDate).toEpochDays() * DAY_MILLIS }.getOrNull())
        DatePickerDialog(
            onDismissRequest = { dateOpen = false },
            confirmButton = {
                TextButton({
                    // Dividing by DAY_MILLIS turns UTC midnight milliseconds back into the epoch
                    // day, for example 172,800,000 ms to day 2. With nothing selected, the draft
                    // keeps its date.
                    picker.selectedDateMillis?.let { draft = draft.copy(startDate = LocalDate.fromEpochDays(it / DAY_MILLIS).toString()) }
                    dateOpen = false
                }, content = ComposableSingletonsCustomerWizard.useDateLabel)
            },
            dismissButton = {
                Row {
                    // Clearing sets a blank startDate, which means not yet planted, and closes the
                    // dialog.
                    TextButton({ draft = draft.copy(startDate = ""); dateOpen = false }, content = ComposableSingletonsPlantingWizard.clearDateLabel)
                    TextButton({ dateOpen = false }, content = ComposableSingletonsCustomerWizard.cancelLabel)
                }
            },
        ) { DatePicker(picker) }
    }
}

/**
 * Milliseconds in one day: 24 × 60 × 60 × 1000.
 */
private const val DAY_MILLIS = 86_400_000L

/**
 * The draft a wizard starts from: the edited item's values, or an empty one. A new planting starts
 * on the given field, reported by the user, with one Helios block and a fresh group request id.
 */
private fun customerWizardDraft(kind: String, id: Long?, state: CustomerState, ownerId: Long, initialFieldId: Long?): CustomerDraft = when (kind) {
    "fields" -> state.fields.firstOrNull { it.id == id }?.let {
        // The village holds the field's adm4_code, while province, regency and district stay
        // empty. RegionInputs then lists this village as an extra option until new parents are
        // chosen.
        CustomerDraft(name = it.name, description = it.description.orEmpty(), latitude = it.lat, longitude = it.lng, village = it.adm4_code, villageName = it.village_name.orEmpty())
    } ?: CustomerDraft()
    "farmers" -> state.farmers.firstOrNull { it.id == id }?.let { CustomerDraft(name = it.name, phone = it.phone) } ?: CustomerDraft()
    else -> state.plantings.firstOrNull { it.id == id }?.let { p ->
        CustomerDraft(
            name = p.name ?: p.crop_name,
            description = p.notes.orEmpty(),
            fieldId = p.field_id.toString(),
            cropId = p.crop_type_id.toString(),
            reporter = p.farmer_id.toString(),
            category = p.category,
            startDate = p.start_date.orEmpty(),
            interval = p.report_interval_days.toString(),
            treatment = p.treatment.orEmpty(),
            harvestDays = p.harvest_days?.toString().orEmpty(),
            blocks = p.block_type?.let { type ->
                listOf(BlockDraft(type, p.area_m2.orEmpty(), p.notes.orEmpty(), p.preparation_fertilizers.map { FertilizerDraft(it.name, it.quantity.orEmpty(), it.unit ?: "kg", it.notes.orEmpty()) }))
            } ?: emptyList(),
        )
    } ?: CustomerDraft(fieldId = initialFieldId?.toString().orEmpty(), reporter = ownerId.toString(), groupRequestId = Uuid.random().toString()).selectBlocks(listOf("helios"))
}

/**
 * Province, regency, district and village, each loaded by its parent's code through
 * controller.regions. Choosing a level clears the levels below it.
 */
@Composable
private fun RegionInputs(draft: CustomerDraft, provinces: List<RegionChoice>, controller: CustomerController, enabled: Boolean, onChange: (CustomerDraft) -> Unit) {
    // The child lists are local to this composable and begin empty until their parent code loads
    // them.
    var regencies by remember { mutableStateOf(emptyList<RegionChoice>()) }
    var districts by remember { mutableStateOf(emptyList<RegionChoice>()) }
    var villages by remember { mutableStateOf(emptyList<RegionChoice>()) }
    // Each effect reloads its list when the parent code changes and empties it when that code is
    // blank. Changing a code again relaunches the effect and cancels the load still running.
    LaunchedEffect(draft.province) { regencies = if (draft.province.isEmpty()) emptyList() else controller.regions(draft.province) }
    LaunchedEffect(draft.regency) { districts = if (draft.regency.isEmpty()) emptyList() else controller.regions(draft.regency) }
    LaunchedEffect(draft.district) { villages = if (draft.district.isEmpty()) emptyList() else controller.regions(draft.district) }
    // Choosing a province clears every lower code and the village name. This relaunches the lower
    // effects, so the lists empty out.
    CustomerChoice("Provinsi", draft.province, provinces.map { it.code to it.name }, enabled) {
        onChange(draft.copy(province = it, regency = "", district = "", village = "", villageName = ""))
    }
    // Each level stays disabled until its parent has a code.
    CustomerChoice("Kabupaten/kota", draft.regency, regencies.map { it.code to it.name }, enabled && draft.province.isNotEmpty()) {
        onChange(draft.copy(regency = it, district = "", village = "", villageName = ""))
    }
    CustomerChoice("Kecamatan", draft.district, districts.map { it.code to it.name }, enabled && draft.regency.isNotEmpty()) {
        onChange(draft.copy(district = it, village = "", villageName = ""))
    }
    // An edited field keeps its village until another is chosen, so it is listed even before its
    // parents are picked again.
    val villageOptions = villages.map { it.code to it.name }.let { options ->
        if (draft.village.isEmpty() || options.any { it.first == draft.village }) options else options + (draft.village to draft.villageName.ifBlank { draft.village })
    }
    // The village name comes from the option with the chosen code, or is empty when no option
    // matches.
    CustomerChoice("Desa/kelurahan", draft.village, villageOptions, enabled && draft.district.isNotEmpty()) { code ->
        onChange(draft.copy(village = code, villageName = villageOptions.firstOrNull { it.first == code }?.second.orEmpty()))
    }
}

@Composable
private fun FieldPhotoPreview(photo: ImageBitmap) {
    // The image fills the width at a fixed height and is cropped to fit, with the card's rounded
    // corners.
    Image(photo, "Foto lahan", Modifier.fillMaxWidth().height(RaldazaSpacing.plantCover).clip(MaterialTheme.shapes.large), contentScale = ContentScale.Crop)
}

@Composable
internal fun WizardHint(text: String) {
    Text(text, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
}

/**
 * A non-null error both marks the field as in error and shows the message. The keyboard type only
 * sets which keyboard opens.
 */
@Composable
internal fun WizardInput(label: String, value: String, error: String?, enabled: Boolean, keyboardType: KeyboardType = KeyboardType.Text, onValue: (String) -> Unit) {
    RaldazaInputField(
        value = value,
        onValueChange = onValue,
        label = label,
        isError = error != null,
        errorMessage = error,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * Area, preparation fertilizers and notes of each block. With two blocks, tabs choose the block
 * being edited; errors are read under the server's keys, such as "blocks.0.area_m2".
 */
@Composable
internal fun BlockInputs(
    draft: CustomerDraft,
    errors: Map<String, String>,
    enabled: Boolean,
    suggestions: (String) -> List<DescriptionSuggestion>,
    activeBlock: String,
    onActiveBlock: (String) -> Unit,
    onChange: (CustomerDraft) -> Unit,
) {
    // An active type that no block has gives -1, which is raised to 0. Example: an empty
    // activeBlock shows the first block.
    val index = draft.blocks.indexOfFirst { it.type == activeBlock }.coerceAtLeast(0)
    // With no blocks nothing is drawn.
    val block = draft.blocks.getOrNull(index) ?: return
    // Error keys use the block's list index. Example: index 1 reads its area error from
    // "blocks.1.area_m2".
    val prefix = "blocks.$index"
    // Only the block at this index is replaced. The rest of the list and the draft are passed on
    // unchanged.
    val update = { changed: BlockDraft -> onChange(draft.copy(blocks = draft.blocks.mapIndexed { i, old -> if (i == index) changed else old })) }
    // The unsaved fertilizer is remembered per block index, so switching tabs drops a half-filled
    // one.
    var adding by remember(index) { mutableStateOf<FertilizerDraft?>(null) }
    // Tabs appear only when there is more than one block.
    if (draft.blocks.size > 1) {
        Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            draft.blocks.forEachIndexed { i, item ->
                val selected = i == index
                // A tab whose block has any error gets the danger border, so errors on the hidden
                // block stay visible.
                val hasError = errors.keys.any { it.startsWith("blocks.$i.") }
                Surface(
                    Modifier.weight(1f).heightIn(min = RaldazaSpacing.touch).selectable(selected, enabled = enabled, role = Role.Tab) { onActiveBlock(item.type) },
                    MaterialTheme.shapes.large,
                    color = if (selected) RaldazaPalette.primarySubtle else RaldazaPalette.surface,
                    border = BorderStroke(RaldazaSpacing.stroke, if (hasError) RaldazaPalette.danger else if (selected) RaldazaPalette.primary else RaldazaPalette.line),
                ) {
                    Text(
                        if (item.type == "helios") "Blok Helios" else "Blok Non-Helios",
                        Modifier.padding(RaldazaSpacing.md),
                        color = if (item.type == "helios") RaldazaPalette.booster else RaldazaPalette.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
    // The area is kept as text, and its check is reported under the block's area_m2 key.
    WizardInput("Luas blok (m²)", block.area, errors["$prefix.area_m2"], enabled, KeyboardType.Decimal, onValue = { update(block.copy(area = it)) })
    Text("Pupuk persiapan", style = MaterialTheme.typography.labelMedium)
    if (block.fertilizers.isEmpty()) WizardHint("Pupuk persiapan belum ditambahkan.")
    block.fertilizers.forEachIndexed { i, fertilizer ->
        RaldazaCard {
            Row(Modifier.padding(start = RaldazaSpacing.lg, end = RaldazaSpacing.sm, top = RaldazaSpacing.sm, bottom = RaldazaSpacing.sm), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                    Text(fertilizer.name + if (fertilizer.quantity.isBlank()) "" else " · ${fertilizer.quantity} ${fertilizer.unit}", style = MaterialTheme.typography.titleSmall)
                    if (fertilizer.notes.isNotBlank()) Text(fertilizer.notes, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
                    // The name error wins. The notes error shows only when there is no name error
                    // for that fertilizer.
                    ErrorMessage(errors["$prefix.preparation_fertilizers.$i.name"] ?: errors["$prefix.preparation_fertilizers.$i.notes"])
                }
                // Removal is by position in the block's fertilizer list.
                TextButton({ update(block.copy(fertilizers = block.fertilizers.filterIndexed { at, _ -> at != i })) }, enabled = enabled) { Text("Hapus", color = RaldazaPalette.danger) }
            }
        }
    }
    // Errors about the fertilizer list as a whole appear below the cards.
    ErrorMessage(errors["$prefix.preparation_fertilizers"])
    // Copied to a local so the null check holds for the branch below.
    val pending = adding
    if (pending == null) {
        // Starts a blank fertilizer that is held apart from the draft until it is saved.
        TextButton({ adding = FertilizerDraft() }, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action).dashedBorder(RaldazaPalette.outlineStrong, MaterialTheme.shapes.large), enabled, shape = MaterialTheme.shapes.large, content = ComposableSingletonsCustomerWizard.addPrepFertilizerButtonContent)
    } else {
        RaldazaCard {
            Column(Modifier.padding(RaldazaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                // Edits change only the pending copy. The block is untouched until "Simpan pupuk".
                WizardInput("Nama pupuk", pending.name, null, enabled, onValue = { adding = pending.copy(name = it) })
                Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                    Column(Modifier.weight(1f)) { WizardInput("Jumlah (opsional)", pending.quantity, null, enabled, KeyboardType.Decimal, onValue = { adding = pending.copy(quantity = it) }) }
                    Column(Modifier.weight(1f)) { WizardInput("Satuan", pending.unit, null, enabled, onValue = { adding = pending.copy(unit = it) }) }
                }
                WizardInput("Deskripsi pupuk (opsional)", pending.notes, null, enabled, onValue = { adding = pending.copy(notes = it) })
                // The pending fertilizer is added to the end of the block's list, and the form
                // closes. Saving needs a non-blank name.
                RaldazaButton("Simpan pupuk", { update(block.copy(fertilizers = block.fertilizers + pending)); adding = null }, enabled = enabled && pending.name.isNotBlank())
                // Cancel drops the pending fertilizer without touching the block.
                TextButton({ adding = null }, Modifier.fillMaxWidth(), enabled, content = ComposableSingletonsCustomerWizard.cancelFertilizerLabel)
            }
        }
    }
    // Block notes use the same suggestion lookup that the caller passed in.
    DescriptionInput("Catatan blok (opsional)", block.description, errors["$prefix.notes"], enabled, suggestions, onChange = { update(block.copy(description = it)) })
}

/**
 * A dashed outline of [shape], drawn behind the content, for the add buttons.
 */
internal fun Modifier.dashedBorder(color: Color, shape: Shape): Modifier = drawBehind {
    // The outline is built from the shape at the drawn size and layout direction, so the dashes
    // follow rounded corners.
    val outline = shape.createOutline(size, layoutDirection, this)
    // Dashes are 8dp long with 6dp gaps, at the shared stroke width.
    drawOutline(outline, color, style = Stroke(width = RaldazaSpacing.stroke.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()))))
}
