/*
 * Holds the customer wizard's step labels and the validation for field, farmer and planting forms,
 * with every input kept as raw text. errors() checks one kind and step and returns key-to-message
 * maps, which plantingStepErrors and gardenErrors combine per screen, adding blockErrors for
 * planting blocks. plantingErrorStep maps the returned keys back to a step index. selectBlocks and
 * totalBlockArea maintain the block list, and groupBody turns a validated draft into the request
 * body.
 */
package id.raldaza.customer

import id.raldaza.api.PlantingGroupBody
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlin.text.Regex

/**
 * Any kind other than "fields" or "farmers" gets the five planting steps.
 */
fun customerSteps(kind: String): List<String> = when (kind) {
    "fields" -> listOf("Identitas lahan", "Wilayah lahan", "Titik lokasi", "Periksa lahan")
    "farmers" -> listOf("Identitas petani", "Akses akun", "Periksa petani")
    else -> listOf("Pilih lahan", "Tanaman apa?", "Siapa yang melapor?", "Detail tanam", "Periksa tanaman")
}

/**
 * Branches are tested in order and the first match wins, so {"name", "reporter"} yields 1, and an
 * empty set yields 4, the last step. Every per-block key from blockErrors starts with "blocks."
 * and lands on 2.
 */
fun plantingErrorStep(keys: Set<String>): Int = when {
    "fieldId" in keys -> 0
    keys.any { it in setOf("name", "cropId") } -> 1
    keys.any { it == "blocks" || it.startsWith("blocks.") || it == "treatment" } -> 2
    keys.any { it in setOf("reporter", "startDate", "harvestDays", "description", "interval") } -> 3
    else -> 4
}

/**
 * Accepts one to nine integer digits and an optional fraction of 1..decimals digits, with no sign,
 * and then requires a positive value: with decimals 2, "0.00" matches the pattern but fails,
 * "12.345" and "1." fail the pattern, and "12.5" passes.
 */
internal fun validAmount(value: String, decimals: Int): Boolean =
    Regex("[0-9]{1,9}(\\.[0-9]{1,$decimals})?").matches(value) && (value.toDoubleOrNull() ?: 0.0) > 0.0

@Serializable
data class CustomerDraft(
    val name: String = "",
    val phone: String = "",
    val description: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val province: String = "",
    val regency: String = "",
    val district: String = "",
    val village: String = "",
    val villageName: String = "",
    val fieldId: String = "",
    val cropId: String = "",
    val reporter: String = "",
    val category: String = "organic",
    val startDate: String = "",
    val interval: String = "3",
    val treatment: String = "",
    val harvestDays: String = "",
    val groupRequestId: String = "",
    val blocks: List<BlockDraft> = emptyList(),
    val inactiveBlocks: List<BlockDraft> = emptyList(),
) {
    /**
     * Maps a planting screen to its errors. Screen 1 combines the crop and name checks with the
     * group-name limit, screen 2 checks treatment when there are no blocks and otherwise the block
     * rules, and screen 3 merges validation steps 2 and 3. A blockIndex keeps only that block's
     * keys plus the shared "blocks" count error. Any other step unions screens 0..3 without a
     * blockIndex.
     */
    fun plantingStepErrors(step: Int, editing: Boolean = false, blockIndex: Int? = null): Map<String, String> {
        val journal = true
        return when (step) {
            0 -> errors("plantings", 0, editing, journal = journal)
            1 -> errors("plantings", 1, editing, journal = journal)
                .filterKeys { it != "treatment" } + blockErrors().filterKeys { it == "name" }
            2 -> if (blocks.isEmpty()) errors("plantings", 1, editing, journal = journal).filterKeys { it == "treatment" }
            else blockErrors().filterKeys { key -> key != "name" && (blockIndex == null || key == "blocks" || key.startsWith("blocks.$blockIndex.")) }
            3 -> errors("plantings", 2, editing, journal = journal) + errors("plantings", 3, editing, journal = journal)
            else -> (0..3).fold(emptyMap()) { collected, value -> collected + plantingStepErrors(value, editing) }
        }
    }

    /**
     * Sums in integer hundredths, truncating extra decimals and counting unparsable parts as zero:
     * "12.5" gives 1250 and "3.456" gives 345, so the result is "15.95"; with no blocks it is
     * "0.00".
     */
    fun totalBlockArea(): String {
        val totalHundredths = blocks.sumOf { draft ->
            val whole = draft.area.substringBefore('.').toLongOrNull() ?: 0L
            val fraction = draft.area.substringAfter('.', "").padEnd(2, '0').take(2).toLongOrNull() ?: 0L
            whole * 100 + fraction
        }
        return "${totalHundredths / 100}.${(totalHundredths % 100).toString().padStart(2, '0')}"
    }

    /**
     * Builds the active list in the order of types, reusing an earlier draft of the same type
     * (active drafts come first in known, so they win) or creating an empty one. All other known
     * drafts move to inactiveBlocks, so a type that is deselected and then reselected gets its old
     * values back.
     */
    fun selectBlocks(types: List<String>): CustomerDraft {
        val known = blocks + inactiveBlocks
        return copy(
            blocks = types.map { type -> known.firstOrNull { it.type == type } ?: BlockDraft(type) },
            inactiveBlocks = known.filterNot { it.type in types },
        )
    }

    /**
     * toLong throws on blank or non-numeric fieldId, cropId or reporter, so the draft must pass
     * validation first; a blank startDate and an unparsable harvestDays become null.
     */
    fun groupBody(): PlantingGroupBody = PlantingGroupBody(
        groupRequestId,
        name.trim(),
        fieldId.toLong(),
        cropId.toLong(),
        reporter.toLong(),
        blocks.map { it.body() },
        startDate.ifBlank { null },
        harvestDays.toIntOrNull(),
    )

    /**
     * Keys take the form "blocks.<index>.<field>", so plantingStepErrors can filter them by block.
     * There must be one or two blocks with distinct types, so two "helios" blocks fail.
     */
    fun blockErrors(): Map<String, String> = buildMap {
        if (blocks.size !in 1..2 || blocks.map { it.type }.distinct().size != blocks.size) {
            put("blocks", "Pilih satu atau dua blok yang berbeda.")
        }
        if (groupRequestId.isNotEmpty() && name.length > 240) {
            put("name", "Nama kelompok maksimal 240 karakter.")
        }
        blocks.forEachIndexed { index, blockDraft ->
            val prefix = "blocks.$index"
            if (blockDraft.type !in listOf("helios", "non_helios")) {
                put("$prefix.block_type", "Pilih jenis blok.")
            }
            if (!validAmount(blockDraft.area, 2)) {
                put("$prefix.area_m2", "Isi luas positif, maksimal 999999999,99 m² dan 2 desimal.")
            }
            if (blockDraft.description.length > 5000) {
                put("$prefix.notes", "Catatan maksimal 5000 karakter.")
            }
            if (blockDraft.fertilizers.size > 50) {
                put("$prefix.preparation_fertilizers", "Maksimal 50 pupuk per blok.")
            }
            blockDraft.fertilizers.forEachIndexed { fertilizerIndex, fertilizer ->
                val fertilizerPrefix = "$prefix.preparation_fertilizers.$fertilizerIndex"
                if (fertilizer.name.isBlank() || fertilizer.name.length > 255) {
                    put("$fertilizerPrefix.name", "Isi nama pupuk, maksimal 255 karakter.")
                }
                if (fertilizer.notes.length > 1000) {
                    put("$fertilizerPrefix.notes", "Deskripsi pupuk maksimal 1000 karakter.")
                }
            }
        }
    }

    /**
     * Fields check step 0 on page 0 and steps 1 and 2 on any other page; other kinds check steps
     * 0..3 in journal mode, and plantings that have blocks also get blockErrors.
     */
    fun gardenErrors(kind: String, page: Int, editing: Boolean = false): Map<String, String> =
        (if (kind == "fields") (if (page == 0) listOf(0) else listOf(1, 2))
        else listOf(0, 1, 2, 3)).fold(emptyMap<String, String>()) { collected, value -> collected + errors(kind, value, editing, journal = true) } +
            (if (kind == "plantings" && blocks.isNotEmpty()) blockErrors() else emptyMap())

    /**
     * Returns an empty map when the step is valid; unknown kinds use the planting rules and
     * unknown steps add nothing. The journal flag makes startDate optional and skips the interval
     * check, but adds the name, treatment, harvestDays and description checks.
     */
    fun errors(
        kind: String,
        step: Int,
        editing: Boolean = false,
        password: String = "",
        confirmation: String = "",
        journal: Boolean = false,
    ): Map<String, String> = buildMap {
        when (kind) {
            "fields" -> when (step) {
                0 -> {
                    if (name.isBlank() || name.length > 255) put("name", "Isi nama lahan, maksimal 255 karakter.")
                    if (description.length > 5000) put("description", "Catatan maksimal 5000 karakter.")
                }
                1 -> if (village.isEmpty()) put("village", "Pilih wilayah sampai desa/kelurahan.")
                2 -> {
                    val latitudeValue = latitude.toDoubleOrNull()
                    if (latitudeValue == null || !latitudeValue.isFinite() || latitudeValue !in -90.0..90.0) {
                        put("latitude", "Isi latitude antara -90 dan 90.")
                    }
                    val longitudeValue = longitude.toDoubleOrNull()
                    if (longitudeValue == null || !longitudeValue.isFinite() || longitudeValue !in -180.0..180.0) {
                        put("longitude", "Isi longitude antara -180 dan 180.")
                    }
                }
            }
            "farmers" -> when (step) {
                0 -> {
                    if (name.isBlank() || name.length > 255) put("name", "Isi nama petani, maksimal 255 karakter.")
                    // Separators are removed before the check: "+62 812-3456-7890" becomes
                    // "6281234567890", 13 digits with a 628 prefix, which passes.
                    val cleaned = phone.filterNot { it.isWhitespace() || it in "-().+" }
                    if (!cleaned.all(Char::isDigit) || (!cleaned.startsWith("08") && !cleaned.startsWith("628")) || cleaned.length !in 10..15) {
                        put("phone", "Gunakan nomor HP Indonesia, contoh 081234567890.")
                    }
                }
                // When editing, an empty password and an empty confirmation skip both checks.
                1 -> if (!editing || password.isNotEmpty() || confirmation.isNotEmpty()) {
                    if (password.length !in 8..255) put("password", "Password harus 8–255 karakter.")
                    if (password != confirmation) put("confirmation", "Ulangi password yang sama.")
                }
            }
            else -> when (step) {
                // The value must parse as a positive Long, so blank text, "0" or letters all fail;
                // cropId and reporter follow the same rule.
                0 -> if (fieldId.toLongOrNull()?.let { it > 0 } != true) put("fieldId", "Pilih lahan atau buat lahan terlebih dahulu.")
                1 -> {
                    if (cropId.toLongOrNull()?.let { it > 0 } != true) put("cropId", "Pilih jenis tanaman.")
                    if (journal) {
                        if (name.isBlank() || name.length > 255) put("name", "Isi nama tanaman atau kelompok, maksimal 255 karakter.")
                        if (category == "custom" && treatment.isBlank()) put("treatment", "Isi perlakuan tanaman.")
                    }
                }
                2 -> if (reporter.toLongOrNull()?.let { it > 0 } != true) put("reporter", "Pilih diri sendiri atau petani Anda.")
                3 -> {
                    if (journal) {
                        // An optional field: when it is filled in, it must be an integer in
                        // 1..65535, so "0" or "abc" fails.
                        if (harvestDays.isNotBlank() && harvestDays.toIntOrNull()?.takeIf { it in 1..65535 } == null) {
                            put("harvestDays", "Estimasi panen antara 1 dan 65535 hari.")
                        }
                        if (description.length > 5000) put("description", "Catatan maksimal 5000 karakter.")
                    }
                    if (!journal || startDate.isNotBlank()) {
                        // Any parse failure is reported, including a blank date outside journal
                        // mode.
                        if (runCatching { LocalDate.parse(startDate) }.isFailure) put("startDate", "Pilih tanggal mulai yang valid.")
                    }
                    if (!journal && interval.toIntOrNull()?.takeIf { it in 1..65535 } == null) put("interval", "Isi interval antara 1 dan 65535 hari.")
                }
            }
        }
    }
}
