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

@Composable
internal fun PlantingWizardPage(step: Int, draft: CustomerDraft, state: CustomerState, controller: CustomerController, planting: ManagedPlanting?, userId: Long, configuringBlocks: Boolean, activeBlock: String, errors: Map<String, String>, onChange: (CustomerDraft) -> Unit, onActiveBlock: (String) -> Unit, onNewField: () -> Unit, onNewCrop: () -> Unit, onNewFarmer: () -> Unit, onDate: () -> Unit, onEdit: (Int) -> Unit) {
    // Every input and button below uses this flag, so nothing can be edited while the state is
    // busy.
    val busy = state.busy; val enabled = !busy
    // Once the planting has a block type, the field, crop and block scheme are fixed. The current
    // choice stays selected and the add buttons are hidden.
    val blockLocked = planting?.block_type != null
    // The draft keeps ids as strings, so each id is converted before comparing. No match gives
    // null, which later shows as an empty name.
    val field = state.fields.firstOrNull { it.id.toString() == draft.fieldId }
    val crop = state.crops.firstOrNull { it.id.toString() == draft.cropId }
    // The reporter label comes from the first of these that applies: the user's own id gives "Saya
    // sendiri", then a matching farmer's name, then the planting's farmer_name, then an empty
    // string.
    val reporter = if (draft.reporter == userId.toString()) "Saya sendiri" else state.farmers.firstOrNull { it.id.toString() == draft.reporter }?.name ?: planting?.farmer_name.orEmpty()
    if (step == 0) {
        WizardIntro("Pilih lahan", "Tanaman harus terhubung ke lahan. Pilih lahan yang sudah ada atau buat lahan baru di sini.")
        Text("Lahan", style = MaterialTheme.typography.labelMedium)
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // When locked, the other fields are still listed but disabled. Only the selected field
            // stays enabled.
            state.fields.forEach { WizardChoiceCard(it.name, it.village_name, it.id.toString() == draft.fieldId, enabled && (!blockLocked || it.id.toString() == draft.fieldId)) { onChange(draft.copy(fieldId = it.id.toString())) } }
        }
        ErrorMessage(errors["fieldId"])
        if (!blockLocked) {
            WizardAddButton("Buat lahan baru", enabled, onNewField)
            WizardHint("Setelah lahan disimpan, Anda kembali ke langkah ini.")
        }
    } else if (step == 1) {
        WizardIntro("Pilih jenis tanaman", "Beri nama tanaman agar mudah dikenali, lalu pilih jenisnya.")
        WizardInput("Nama tanaman", draft.name, errors["name"], enabled, onValue = { onChange(draft.copy(name = it)) })
        WizardHint("Contoh nama: Kopi Lahan Utara.")
        Text("Jenis tanaman", style = MaterialTheme.typography.labelMedium)
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            state.crops.forEach { WizardChoiceCard(it.name, null, it.id.toString() == draft.cropId, enabled && (!blockLocked || it.id.toString() == draft.cropId), true) { onChange(draft.copy(cropId = it.id.toString())) } }
            // If the planting's crop type is no longer in state.crops, it is shown as a selected,
            // disabled card. This keeps the current crop visible even though it cannot be chosen
            // again.
            planting?.takeIf { item -> state.crops.none { it.id == item.crop_type_id } }?.let { WizardChoiceCard("${it.crop_name} (nonaktif)", null, true, false, true) {} }
            // The empty message appears only when there are no crops and no existing planting.
            // Otherwise the inactive card above fills the list.
            if (state.crops.isEmpty() && planting == null) Text("Belum ada jenis tanaman.", color = RaldazaPalette.mutedStrong)
        }
        ErrorMessage(errors["cropId"])
        if (!blockLocked) {
            WizardAddButton("Daftarkan jenis tanaman baru", enabled, onNewCrop)
            WizardHint("Jenis baru akan ditambahkan ke daftar jenis tanaman Anda.")
        }
    } else if (step == 2 && draft.blocks.isNotEmpty() && !configuringBlocks) {
        WizardIntro("Tentukan blok budidaya", "Pilih skema blok untuk ${crop?.name ?: planting?.crop_name.orEmpty()} di ${field?.name.orEmpty()}. Buat satu blok atau dua blok untuk dibandingkan.")
        // Two blocks map to "both"; otherwise the single block's type is used. For example, helios
        // plus non_helios gives "both". first() cannot throw here because this branch requires a
        // non-empty blocks list.
        val selectedType = if (draft.blocks.size == 2) "both" else draft.blocks.first().type
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // When locked, only the option matching the current scheme is listed, and it is
            // disabled. Choosing "both" selects helios and non_helios in that order.
            listOf(Triple("helios", "Hanya Blok Helios", "Satu blok dengan persiapan dan jurnal Helios."), Triple("non_helios", "Hanya Blok Non-Helios", "Satu blok dengan persiapan dan jurnal Non-Helios."), Triple("both", "Keduanya (Komparasi 2 Blok)", "Dua blok untuk membandingkan perkembangan, dengan pupuk dan jurnal terpisah.")).filter { !blockLocked || it.first == selectedType }.forEach { (value, label, detail) ->
                WizardChoiceCard(label, detail, selectedType == value, enabled && !blockLocked, badge = when (value) { "helios" -> "BLOK HELIOS"; "both" -> "KOMPARASI"; else -> "NON-HELIOS" }, purple = value == "helios") { onChange(draft.selectBlocks(if (value == "both") listOf("helios", "non_helios") else listOf(value))) }
            }
        }
        ErrorMessage(errors["blocks"])
        InfoBanner("Setiap blok punya luas (m²), persiapan pupuk awal, dan jurnal pengamatan sendiri.", BannerType.Info)
    } else if (step == 2 && draft.blocks.isNotEmpty()) {
        // This branch runs when blocks exist and configuringBlocks is true. It edits each block's
        // area and fertilizers instead of choosing the scheme.
        WizardIntro(if (draft.blocks.size == 2) "Setup 2 blok komparasi" else "Konfigurasi blok", "Isi luas dan persiapan setiap blok. Pupuk dapat berbeda antarblok.")
        BlockInputs(draft, errors, enabled, { controller.descriptionSuggestions("plantings", draft.cropId.toLongOrNull(), it) }, activeBlock, onActiveBlock, onChange)
    } else if (step == 2) {
        // With no blocks, step 2 falls back to the treatment category, which keeps the planting's
        // existing treatment.
        WizardIntro("Perlakuan tanaman", "Identitas perlakuan tanaman lama tetap dipertahankan.")
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            listOf("booster" to "Booster", "organic" to "Organik", "custom" to "Lainnya").forEach { (value, label) ->
                WizardChoiceCard(label, null, draft.category == value, enabled) { onChange(draft.copy(category = value)) }
            }
        }
        // A treatment name is asked for only when the category is "custom". The other categories
        // use their fixed label.
        if (draft.category == "custom") WizardInput("Nama perlakuan", draft.treatment, errors["treatment"], enabled, onValue = { onChange(draft.copy(treatment = it)) })
    } else if (step == 3) {
        WizardIntro(if (state.teamEnabled) "Pelapor & waktu tanam" else "Waktu tanam", "Lengkapi waktu awal penanaman jika sudah diketahui. Catat perkembangan kapan saja.")
        if (state.teamEnabled) {
            CustomerChoice("Pelapor", draft.reporter, listOf(userId.toString() to "Saya sendiri") + state.farmers.map { it.id.toString() to it.name }, enabled) { onChange(draft.copy(reporter = it)) }
            ErrorMessage(errors["reporter"])
            WizardAddButton("Buat akun petani", enabled, onNewFarmer)
        } else Text("Pencatat: $reporter", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium)
        Text("Mulai ditanam · opsional", style = MaterialTheme.typography.labelMedium)
        OutlinedButton(onDate, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action), enabled, shape = MaterialTheme.shapes.large, colors = ButtonDefaults.outlinedButtonColors(containerColor = RaldazaPalette.surface, contentColor = RaldazaPalette.ink)) { Icon(Icons.Outlined.CalendarToday, null, Modifier.size(RaldazaSpacing.badgeIcon)); Spacer(Modifier.width(RaldazaSpacing.sm)); Text(if (draft.startDate.isBlank()) "Pilih tanggal mulai" else formatReportDate(draft.startDate), Modifier.weight(1f)) }
        ErrorMessage(errors["startDate"])
        // An empty startDate means not yet planted, so clearing the date marks the planting as
        // unplanted.
        if (draft.startDate.isNotBlank()) TextButton({ onChange(draft.copy(startDate = "")) }, enabled = enabled) { Text("Tandai belum ditanam") }
        WizardInput("Estimasi panen (hari, opsional)", draft.harvestDays, errors["harvestDays"], enabled, KeyboardType.Number, onValue = { onChange(draft.copy(harvestDays = it)) })
        WizardHint("Estimasi dihitung sejak mulai ditanam. Tanggal bisa dilengkapi nanti.")
        // The shared planting note is shown only without blocks, because each block has its own
        // description instead.
        if (draft.blocks.isEmpty()) DescriptionInput("Catatan tanam (opsional)", draft.description, errors["description"], enabled, suggestions = { controller.descriptionSuggestions("plantings", draft.cropId.toLongOrNull(), it) }, onValue = { onChange(draft.copy(description = it)) })
    } else {
        // Step 4 and any other step value not handled above show this review screen.
        WizardIntro("Periksa tanaman", "Pastikan data sudah benar sebelum disimpan.")
        RaldazaCard {
            // Editing the field is not offered once blocks are locked, which matches the disabled
            // field choices in step 0.
            SummaryRow("Lahan", field?.name.orEmpty(), onEdit = if (blockLocked) null else ({ onEdit(0) }))
            SummaryDivider()
            SummaryRow("Jenis tanaman", "${crop?.name ?: planting?.crop_name.orEmpty()}\n${draft.name}", onEdit = { onEdit(1) })
            SummaryDivider()
            SummaryRow("Blok", if (draft.blocks.isEmpty()) treatmentName(draft.category, draft.treatment) else "${draft.blocks.size} blok", onEdit = { onEdit(2) })
            if (state.teamEnabled) { SummaryDivider(); SummaryRow("Pelapor", reporter, onEdit = { onEdit(3) }) }
            SummaryDivider()
            // The harvest estimate line is added only when harvestDays has a value. For example,
            // "30" appends "Estimasi panen 30 hari" on a new line.
            SummaryRow("Waktu tanam", (if (draft.startDate.isBlank()) "Tanggal belum diisi" else formatReportDate(draft.startDate)) + if (draft.harvestDays.isNullOrBlank()) "" else "\nEstimasi panen ${draft.harvestDays} hari", onEdit = { onEdit(3) })
        }
        draft.blocks.forEach { block ->
            val purple = block.type == "helios"
            Surface(shape = MaterialTheme.shapes.large, color = RaldazaPalette.surface, border = BorderStroke(RaldazaSpacing.border, if (purple) RaldazaPalette.booster else RaldazaPalette.line)) {
                Column(Modifier.fillMaxWidth().padding(RaldazaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                    Text(if (purple) "BLOK HELIOS" else "BLOK NON-HELIOS", color = if (purple) RaldazaPalette.booster else RaldazaPalette.mutedStrong, style = MaterialTheme.typography.labelSmall); Text("${block.area} m²", style = MaterialTheme.typography.titleMedium); SummaryDivider()
                    if (block.fertilizers.isEmpty()) Text("Pupuk persiapan belum ditambahkan.", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
                    block.fertilizers.forEach { fertilizer -> Text(fertilizer.name, style = MaterialTheme.typography.bodyMedium); if (fertilizer.notes.isNotBlank()) Text(fertilizer.notes, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) }
                    if (block.description.isNotBlank()) Text(block.description, style = MaterialTheme.typography.bodySmall)
                    Text("Jurnal pengamatan terpisah", color = if (purple) RaldazaPalette.booster else RaldazaPalette.mutedStrong, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The total area is shown only when blocks exist. It sums every block's area through
        // totalBlockArea().
        if (draft.blocks.isNotEmpty()) Surface(shape = MaterialTheme.shapes.large, color = RaldazaPalette.primarySubtle) { SummaryRow("Total luas tanaman", "${draft.totalBlockArea()} m²") }
    }
}

@Composable
private fun WizardIntro(title: String, subtitle: String) { Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) { Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium); Text(subtitle, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium) } }

@Composable
private fun WizardChoiceCard(title: String, subtitle: String?, selected: Boolean, enabled: Boolean, cropIcon: Boolean = false, badge: String? = null, purple: Boolean = false, onClick: () -> Unit) {
    // The whole card is the selectable target, with the radio role, so the entire row is clickable
    // and is announced as one radio option.
    Surface(Modifier.fillMaxWidth().selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick), MaterialTheme.shapes.large, color = if (selected) RaldazaPalette.primarySubtle else RaldazaPalette.surface, border = BorderStroke(if (selected) RaldazaSpacing.border else RaldazaSpacing.stroke, if (selected) RaldazaPalette.primary else RaldazaPalette.line)) {
        Row(Modifier.padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm).heightIn(min = RaldazaSpacing.touch), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // The RadioButton has a null onClick so that only the card handles the tap. This
            // avoids a second click target inside it.
            RadioButton(selected, null, enabled = enabled)
            if (cropIcon) Icon(Icons.Outlined.Grass, null, Modifier.size(RaldazaSpacing.badgeIcon), tint = RaldazaPalette.primary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) { badge?.let { Text(it, modifier = Modifier.background(if (purple) RaldazaPalette.boosterSubtle else RaldazaPalette.chipMint, MaterialTheme.shapes.small).padding(horizontal = RaldazaSpacing.sm, vertical = RaldazaSpacing.xs), color = if (purple) RaldazaPalette.booster else RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall) }; Text(title, color = if (selected) RaldazaPalette.primary else RaldazaPalette.ink, style = MaterialTheme.typography.titleMedium); subtitle?.let { Text(it, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall) } }
        }
    }
}

@Composable
private fun WizardAddButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action).dashedBorder(RaldazaPalette.outlineStrong, MaterialTheme.shapes.large), enabled, shape = MaterialTheme.shapes.large) { Icon(Icons.Outlined.Add, null, Modifier.size(RaldazaSpacing.badgeIcon)); Spacer(Modifier.width(RaldazaSpacing.sm)); Text(title, style = MaterialTheme.typography.titleSmall) }
}
