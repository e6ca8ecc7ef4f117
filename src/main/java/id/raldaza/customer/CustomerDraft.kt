package id.raldaza.customer

import kotlin.text.Regex

fun customerSteps(kind: String): List<String> = when (kind) {
    "fields" -> listOf("Identitas lahan", "Wilayah lahan", "Titik lokasi", "Periksa lahan")
    "farmers" -> listOf("Identitas petani", "Akses akun", "Periksa petani")
    else -> listOf("Pilih lahan", "Tanaman apa?", "Siapa yang melapor?", "Detail tanam", "Periksa tanaman")
}

/**
 * Maps field-error keys to planting step indexes; the first matching rule wins, so earlier steps
 * take priority.
 */
fun plantingErrorStep(keys: Set<String>): Int = when {
    "fieldId" in keys -> 0
    keys.any { it in setOf("name", "cropId") } -> 1
    keys.any { it == "blocks" || it.startsWith("blocks.") || it == "treatment" } -> 2
    keys.any { it in setOf("reporter", "startDate", "harvestDays", "description", "interval") } -> 3
    else -> 4
}

/**
 * Up to nine integer digits and at most `decimals` fraction digits, and the value must be
 * positive. With decimals 2, "12.5" passes while "12.345" and "0.00" fail.
 */
internal fun validAmount(value: String, decimals: Int): Boolean =
    Regex("[0-9]{1,9}(\\.[0-9]{1,$decimals})?").matches(value) && (value.toDoubleOrNull() ?: 0.0) > 0.0
