// Stand-in replacement for the app's backend server: in-memory records, request validation and
// small helpers used by BackendServer.kt. Not the real backend; used by tests and the start command.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate

class User(val id: Long, var name: String, var phone: String, var password: String, val role: String, val customerId: Long?)
class CropRec(val id: Long, val name: String, val ownerId: Long?, val active: Boolean)
class FieldRec(val id: Long, val ownerId: Long, var name: String, var adm4: String, var lat: Double, var lng: Double,
               var description: String?, var photoKey: String? = null)
class PlantingRec(val id: Long, val ownerId: Long, var farmerId: Long, var fieldId: Long, var cropId: Long, var category: String,
                  var startDate: LocalDate?, var interval: Int, var name: String?, var treatment: String?, var notes: String?,
                  var harvestDays: Int?, var journal: Boolean, var areaM2: String?, var fertilizers: JsonArray,
                  val groupId: Long? = null, val blockType: String? = null, var status: String = "tanam")
class Block(val type: String?, val area: String?, val notes: String?, val fertilizers: JsonArray)
class PhotoSlot(val key: String, val takenAt: String, var confirmed: Boolean = false)
class VideoRec(val uploadId: String, val size: Long, val duration: Int, val thumbKeys: Map<Int, String>, var key: String? = null)
class ReportRec(val id: Long, val plantingId: Long, val uuid: String, val date: LocalDate, var notes: String?,
                val photos: Map<Int, PhotoSlot>, var recordedAt: String?, val videoExpected: Boolean, var video: VideoRec? = null,
                var completed: Boolean = false, var uploadedAt: String? = null) {
    val photosDone get() = photos.values.all { it.confirmed }
    val uploadStatus get() = when {
        completed -> "complete"
        !photosDone -> "photo_pending"
        video != null -> "video_uploading"
        else -> "photo_uploaded"
    }
}
class Region(val code: String, val parent: String, val name: String) { val level get() = code.count { it == '.' } + 1 }
class Obj(val bytes: ByteArray) {
    val etag = "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
}

/** An error answered as JSON (or XML for storage); thrown from handlers. */
class HttpError(val status: Int, val body: JsonObject, val headers: Map<String, String> = emptyMap()) : Exception(body.toString())

fun message(text: String) = buildJsonObject { put("message", text) }
fun invalid(errors: Map<String, List<String>>) = HttpError(422, buildJsonObject {
    // The message is only the first error of the first key. Laravel's validation response, which
    // these error bodies follow, adds a count such as "(and 2 more errors)" when there is more
    // than one error, so a client that shows this text gets a shorter one here.
    put("message", errors.values.first().first())
    putJsonObject("errors") { errors.forEach { (key, list) -> putJsonArray(key) { list.forEach { add(JsonPrimitive(it)) } } } }
})
fun invalid(key: String, text: String) = invalid(mapOf(key to listOf(text)))

/** Reads one JSON object body, collecting Laravel-style errors keyed by snake_case names ("blocks.0.area_m2"). */
class Input(val o: JsonObject, private val prefix: String = "", val errors: MutableMap<String, MutableList<String>> = linkedMapOf()) {
    fun err(key: String, text: String) { errors.getOrPut(prefix + key) { mutableListOf() } += text }
    private fun prim(key: String) = (o[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }
    fun present(key: String) = prim(key) != null || o[key] is JsonArray

    fun text(key: String, required: Boolean = false, max: Int = 255, trim: Boolean = true): String? {
        val raw = prim(key)?.content
        val value = (if (trim) raw?.trim() else raw)?.ifEmpty { null }
        if (value == null) { if (required) err(key, "Kolom $key wajib diisi."); return null }
        if (value.length > max) err(key, "Kolom $key maksimal $max karakter.")
        return value
    }
    fun long(key: String, required: Boolean = true): Long? {
        val p = prim(key) ?: return null.also { if (required) err(key, "Kolom $key wajib diisi.") }
        return p.longOrNull ?: null.also { err(key, "Kolom $key harus berupa angka.") }
    }
    fun int(key: String, range: IntRange, required: Boolean = false): Int? {
        val v = long(key, required) ?: return null
        if (v !in range.first..range.last) { err(key, "Kolom $key harus antara ${range.first} dan ${range.last}."); return null }
        return v.toInt()
    }
    fun double(key: String, range: ClosedFloatingPointRange<Double>): Double? {
        val p = prim(key) ?: return null.also { err(key, "Kolom $key wajib diisi.") }
        val v = p.doubleOrNull?.takeIf { it.isFinite() && it in range }
        if (v == null) err(key, "Kolom $key harus antara ${range.start} dan ${range.endInclusive}.")
        return v
    }
    fun bool(key: String, default: Boolean) = prim(key)?.booleanOrNull ?: default
    fun date(key: String): LocalDate? = text(key)?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: null.also { err(key, "Kolom $key harus tanggal YYYY-MM-DD.") } }
    fun instant(key: String, required: Boolean = false): String? = text(key, required)?.let {
        runCatching { Instant.parse(it).toString() }.getOrNull() ?: null.also { err(key, "Kolom $key harus waktu ISO-8601.") }
    }
    /** Positive decimal with at most 2 places and 9 whole digits, normalized like "12.50". */
    fun area(key: String, required: Boolean): String? {
        val v = text(key, required) ?: return null
        if (!Regex("\\d{1,9}(\\.\\d{1,2})?").matches(v) || BigDecimal(v).signum() <= 0) { err(key, "Isi luas positif, maksimal 999999999,99 m² dan 2 desimal."); return null }
        return BigDecimal(v).setScale(2).toPlainString()
    }
    fun objects(key: String, max: Int): List<Input> {
        val arr = o[key] as? JsonArray ?: return emptyList()
        if (arr.size > max) err(key, "Maksimal $max item.")
        return arr.mapIndexed { i, e -> Input(e as? JsonObject ?: JsonObject(emptyMap()), "$prefix$key.$i.", errors) }
    }
    fun fertilizers(key: String = "preparation_fertilizers"): JsonArray = JsonArray(objects(key, 50).map { f ->
        buildJsonObject {
            put("name", f.text("name", required = true)); put("quantity", f.text("quantity", max = 32))
            put("unit", f.text("unit", max = 32)); put("notes", f.text("notes", max = 1000))
        }
    })
    fun check() { if (errors.isNotEmpty()) throw invalid(errors) }
}

/** Strips separators and turns "62…" into "08…"; null when it is not an Indonesian mobile number. */
fun normalizePhone(raw: String): String? {
    val digits = raw.filterNot { it.isWhitespace() || it in "-().+" }
    if (digits.isEmpty() || !digits.all(Char::isDigit)) return null
    val local = if (digits.startsWith("62")) "0" + digits.drop(2) else digits
    return local.takeIf { it.startsWith("08") && it.length in 10..14 }
}

fun decimal(value: Double): String = BigDecimal.valueOf(value).setScale(7, java.math.RoundingMode.HALF_UP).toPlainString()

/** The bytes of the multipart/form-data part called [name] (name may be quoted or not). */
fun multipartPart(body: ByteArray, contentType: String?, name: String): ByteArray? {
    val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) } ?: return null
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
    val delimiter = "--$boundary"
    val nameRegex = Regex("(^|[;\\s])name=\"?" + Regex.escape(name) + "\"?(;|\\s|$)", RegexOption.IGNORE_CASE)
    var pos = text.indexOf(delimiter)
    while (pos >= 0 && !text.startsWith("--", pos + delimiter.length)) {
        val headerEnd = text.indexOf("\r\n\r\n", pos).takeIf { it >= 0 } ?: return null
        val next = text.indexOf("\r\n$delimiter", headerEnd).takeIf { it >= 0 } ?: return null
        val headers = text.substring(pos + delimiter.length, headerEnd).lines()
        if (headers.any { it.lowercase().startsWith("content-disposition:") && nameRegex.containsMatchIn(it.substringAfter(':')) })
            return body.copyOfRange(headerEnd + 4, next)
        pos = next + 2
    }
    return null
}

/** regions.csv (code,parent_code,name): read from stubs/regions.csv under the working directory, else the classpath root. */
fun loadRegions(): List<Region> {
    val text = File("stubs/regions.csv").takeIf { it.isFile }?.readText()
        ?: BackendServer::class.java.getResource("/regions.csv")?.readText()
        ?: error("regions.csv not found (expected stubs/regions.csv under the working directory or on the classpath)")
    return text.lines().drop(1).filter { it.isNotBlank() }.map { line ->
        val cells = line.split(',').map { it.trim() }
        Region(cells[0], cells[1], cells[2])
    }
}
