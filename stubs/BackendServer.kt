// Stand-in replacement for the app's backend server (REST API under /api/v1/ plus the upload
// storage under /storage/), used by tests and by the start command. Data lives in memory only.
// Start: stubs.BackendServerKt PORT [--min-version-code N] [--latest-version-code N]
//        [--latest-version-name S] [--team-enabled true|false]   (PORT 0 = any free port)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

class BackendServer(
    port: Int = 0,
    @Volatile var minVersionCode: Int = 0,
    @Volatile var latestVersionCode: Int = 0,
    @Volatile var latestVersionName: String = "1.0.0",
    /** Whether customers get the team feature (farmer accounts); read on every request. */
    @Volatile var teamEnabled: Boolean = true,
    /** "Today" for reports is this clock's date in Asia/Jakarta; replace it to move days in tests. */
    @Volatile var clock: Clock = Clock.systemUTC(),
) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newCachedThreadPool()
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val apiUrl: String get() = "$baseUrl/api/v1/"

    fun start() { http.executor = executor; http.createContext("/") { handle(it) }; http.start() }
    fun stop() { http.stop(0); executor.shutdownNow() }

    // ---------- state ----------
    private val regions = loadRegions()
    private val ids = HashMap<String, Long>()
    private fun nextId(kind: String) = (ids.getOrDefault(kind, 0L) + 1).also { ids[kind] = it }
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val crops = LinkedHashMap<Long, CropRec>()
    private val fields = LinkedHashMap<Long, FieldRec>()
    private val plantings = LinkedHashMap<Long, PlantingRec>()
    private val groups = HashMap<String, List<Long>>() // "customerId/client_uuid" -> planting ids
    private val reports = LinkedHashMap<Long, ReportRec>()
    private val objects = HashMap<String, Obj>()      // storage key -> bytes
    private val writable = HashSet<String>()          // keys an upload URL was handed out for
    private val uploads = HashMap<String, HashMap<Int, Obj>>() // multipart upload id -> parts

    init { listOf("Padi", "Jagung", "Kedelai", "Cabai", "Tomat").forEach { val id = nextId("crop"); crops[id] = CropRec(id, it, null, true) } }

    private fun today() = LocalDate.now(clock.withZone(ZONE))
    private fun newKey(path: String) = "o/$path-${UUID.randomUUID().toString().take(8)}"
    private fun url(key: String?) = key?.let { "$baseUrl/storage/$it" }

    // ---------- HTTP plumbing ----------
    private class Call(val ex: HttpExchange, val args: List<String>, val body: ByteArray) {
        lateinit var user: User
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        val id get() = args[0].toLong()
        fun input() = Input(runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull() as? JsonObject
            ?: throw HttpError(422, message("Body harus berupa objek JSON.")))
    }
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null, val headers: Map<String, String> = emptyMap())
    private class Route(val method: String, val regex: Regex, val auth: Boolean, val run: (Call) -> Reply)
    private val routes = mutableListOf<Route>()
    private fun on(method: String, path: String, auth: Boolean = true, run: (Call) -> Reply) {
        routes += Route(method, Regex(path.replace("{id}", "(\\d+)")), auth, run)
    }
    private fun json(body: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(status, body.toString().toByteArray(), "application/json", headers)
    private fun data(body: JsonElement, status: Int = 200) = json(buildJsonObject { put("data", body) }, status)
    private fun list(items: List<JsonElement>) = data(JsonArray(items))
    /**
     * Error bodies hold only a Code element. S3-style storage, whose error codes these are, also
     * sends a Message and a RequestId, so a client that reads more than the code finds nothing
     * else here.
     */
    private fun storageError(status: Int, code: String) = Reply(status, "<Error><Code>$code</Code></Error>".toByteArray(), "application/xml")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { dispatch(ex, body) }
        } catch (e: HttpError) {
            json(e.body, e.status, e.headers)
        } catch (e: Exception) {
            e.printStackTrace(); json(message("Kesalahan server stand-in: $e"), 500)
        }
        ex.responseHeaders.apply { reply.type?.let { set("Content-Type", it) }; reply.headers.forEach { (k, v) -> set(k, v) } }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) } else ex.close()
    }

    private fun dispatch(ex: HttpExchange, body: ByteArray): Reply {
        val path = ex.requestURI.rawPath
        if (path.startsWith("/storage/")) return storage(ex.requestMethod, path.removePrefix("/storage/"), body)
        val rel = path.removePrefix("/api/v1/").takeIf { path.startsWith("/api/v1/") } ?: throw HttpError(404, message("Tidak ditemukan."))
        val clientVersion = ex.requestHeaders.getFirst("X-App-Version-Code")?.trim()?.toIntOrNull()
        if (clientVersion != null && clientVersion < minVersionCode && rel !in setOf("app-version", "auth/logout")) throw HttpError(426, policy(ex))
        val candidates = routes.mapNotNull { r -> r.regex.matchEntire(rel)?.let { r to it.groupValues.drop(1) } }
        if (candidates.isEmpty()) throw HttpError(404, message("Tidak ditemukan."))
        val (route, args) = candidates.firstOrNull { it.first.method == ex.requestMethod } ?: throw HttpError(405, message("Metode tidak didukung."))
        val call = Call(ex, args, body)
        if (route.auth) {
            val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            call.user = tokens[token]?.let { users[it] } ?: throw HttpError(401, message("Unauthenticated."))
        }
        return route.run(call)
    }

    private fun storage(method: String, key: String, body: ByteArray): Reply {
        val part = Regex("mp/([0-9a-f]+)/(\\d+)").matchEntire(key)
        if (method == "PUT" && part != null) {
            val parts = uploads[part.groupValues[1]] ?: return storageError(404, "NoSuchUpload")
            val obj = Obj(body).also { parts[part.groupValues[2].toInt()] = it }
            return Reply(200, headers = mapOf("ETag" to obj.etag))
        }
        // A PUT to any key an upload URL was handed out for is stored, with no check of signature,
        // expiry or Content-Type. The URLs built by url() are plain paths, unlike presigned S3
        // URLs, which carry a signature in their query and stop working once it expires. A key
        // also stays writable after its upload, so a later PUT replaces the object.
        if (method == "PUT" && key in writable) return Reply(200, headers = mapOf("ETag" to Obj(body).also { objects[key] = it }.etag))
        // The content type is guessed from the key's ending: .mp4 is answered as video/mp4 and
        // everything else as image/jpeg. S3 instead returns the Content-Type the object was stored
        // with.
        if (method == "GET") objects[key]?.let { return Reply(200, it.bytes, if (key.endsWith(".mp4")) "video/mp4" else "image/jpeg") }
        // Every method other than GET and an accepted PUT gets 403 AccessDenied, including HEAD
        // and DELETE. S3 answers a HEAD on a stored object with that object's headers.
        return if (method == "GET") storageError(404, "NoSuchKey") else storageError(403, "AccessDenied")
    }

    private fun policy(ex: HttpExchange) = buildJsonObject {
        val host = ex.requestHeaders.getFirst("Host")?.let { if (it.endsWith("]")) it else it.substringBeforeLast(':') } ?: "127.0.0.1"
        put("latest_version_code", maxOf(latestVersionCode, minVersionCode)); put("latest_version_name", latestVersionName)
        put("min_version_code", minVersionCode); put("download_url", "https://$host/downloads/raldaza.apk")
    }

    // ---------- lookups and rendering ----------
    private fun customer(c: Call) = c.user.takeIf { it.role == "customer" } ?: throw HttpError(403, message("Hanya untuk pemilik kebun."))
    private fun teamCustomer(c: Call) = customer(c).also {
        if (!teamEnabled) throw HttpError(403, message("Bantuan tim belum aktif."), mapOf("X-Raldaza-Team-Disabled" to "1"))
    }
    private fun notFound(): Nothing = throw HttpError(404, message("Data tidak ditemukan."))
    private fun ownField(c: Call) = fields[c.id]?.takeIf { it.ownerId == c.user.id } ?: notFound()
    private fun ownFarmer(c: Call) = users[c.id]?.takeIf { it.role == "farmer" && it.customerId == c.user.id } ?: notFound()
    private fun ownPlanting(c: Call) = plantings[c.id]?.takeIf { it.ownerId == c.user.id } ?: notFound()
    private fun visiblePlanting(c: Call) = plantings[c.id]?.takeIf { it.farmerId == c.user.id || it.ownerId == c.user.id } ?: notFound()
    private fun reporterReport(c: Call) = reports[c.id]?.takeIf { plantings[it.plantingId]?.farmerId == c.user.id } ?: notFound()
    private fun regionName(code: String) = regions.firstOrNull { it.code == code }?.name

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("phone", u.phone); put("role", u.role)
        put("team_enabled", teamEnabled)
    }
    private fun session(u: User, status: Int): Reply {
        val token = "${u.id}|" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.id
        return json(buildJsonObject { put("token", token); put("user", userJson(u)) }, status)
    }
    private fun cropJson(c: CropRec) = buildJsonObject { put("id", c.id); put("name", c.name) }
    private fun fieldJson(f: FieldRec) = buildJsonObject {
        put("id", f.id); put("name", f.name); put("adm4_code", f.adm4); put("lat", decimal(f.lat)); put("lng", decimal(f.lng))
        put("description", f.description); put("village_name", regionName(f.adm4)); put("photo_url", url(f.photoKey))
    }
    private fun JsonObjectBuilder.plantingCommon(p: PlantingRec) {
        put("id", p.id); put("farmer_id", p.farmerId); put("category", p.category); put("status", p.status)
        put("start_date", p.startDate?.toString()); put("report_interval_days", p.interval); put("name", p.name)
        put("treatment", p.treatment); put("notes", p.notes); put("harvest_days", p.harvestDays); put("planting_group_id", p.groupId)
        put("block_type", p.blockType); put("area_m2", p.areaM2); put("preparation_fertilizers", p.fertilizers)
    }
    private fun managedJson(p: PlantingRec) = buildJsonObject {
        plantingCommon(p); put("field_id", p.fieldId); put("crop_type_id", p.cropId); put("crop_name", crops.getValue(p.cropId).name)
        put("field_name", fields.getValue(p.fieldId).name); put("farmer_name", users[p.farmerId]?.name ?: "")
    }
    private fun plantingJson(p: PlantingRec, viewer: Long) = buildJsonObject {
        val today = today()
        val todayReport = reports.values.filter { it.plantingId == p.id && it.date == today }.maxByOrNull { it.id }
        val (state, next) = schedule(p, today, todayReport)
        val field = fields.getValue(p.fieldId)
        plantingCommon(p); put("crop_type", cropJson(crops.getValue(p.cropId)))
        putJsonObject("field") { put("id", field.id); put("name", field.name); put("village_name", regionName(field.adm4)) }
        put("timezone", ZONE.id); put("local_date", today.toString()); put("report_state", state); put("next_due_on", next?.toString())
        put("today_report", todayReport?.let(::reportJson) ?: JsonNull); put("can_report", p.farmerId == viewer); put("journal_enabled", p.journal)
    }
    /** report_state and next_due_on: due every report_interval_days from start_date; journals are always open. */
    private fun schedule(p: PlantingRec, today: LocalDate, todayReport: ReportRec?): Pair<String, LocalDate?> {
        val done = todayReport?.completed == true
        if (p.journal) return (if (done) "submitted_today" else "due_today") to null
        val start = p.startDate
        if (p.status !in ACTIVE || start == null) return "not_due" to null
        if (today < start) return "not_due" to start
        val rest = ChronoUnit.DAYS.between(start, today) % p.interval
        return when {
            done -> "submitted_today" to today.plusDays(p.interval - rest)
            rest == 0L || todayReport != null -> "due_today" to today
            else -> "not_due" to today.plusDays(p.interval - rest)
        }
    }
    private fun reportJson(r: ReportRec) = buildJsonObject {
        put("id", r.id); put("client_uuid", r.uuid); put("scheduled_date", r.date.toString()); put("upload_status", r.uploadStatus)
        val photos = r.photos.toSortedMap().values.filter { it.confirmed }.map { url(it.key)!! }
        put("photo_url", photos.firstOrNull()); put("photo_urls", JsonArray(photos.map(::JsonPrimitive)))
        put("farmer_note", r.notes); put("condition", null as String?); put("condition_note", null as String?)
        val video = r.video?.takeIf { it.key != null }
        put("video_url", url(video?.key)); put("video_duration_sec", video?.duration)
        put("thumbnail_urls", JsonArray(video?.thumbKeys?.toSortedMap()?.values?.map { JsonPrimitive(url(it)) }.orEmpty()))
        put("uploaded_at", r.uploadedAt); put("recorded_at", r.recordedAt)
    }

    // ---------- shared validation ----------
    /** name / phone / password (+confirmation) of RegisterBody and FarmerBody; updates [self] when given. */
    private fun credentials(inp: Input, self: User?, required: Boolean): Triple<String, String, String?> {
        val name = inp.text("name", required = true)
        val phone = inp.text("phone", required = true)?.let { raw ->
            normalizePhone(raw) ?: null.also { inp.err("phone", "Gunakan nomor HP Indonesia, contoh 081234567890.") }
        }
        if (phone != null && users.values.any { it.phone == phone && it !== self }) inp.err("phone", "Nomor HP sudah terdaftar.")
        val password = inp.text("password", trim = false)
        if (required || password != null) {
            if (password == null || password.length !in 8..255) inp.err("password", "Password harus 8–255 karakter.")
            if (password != inp.text("password_confirmation", trim = false)) inp.err("password_confirmation", "Konfirmasi password tidak cocok.")
        }
        inp.check()
        self?.let { it.name = name!!; it.phone = phone!!; password?.let { p -> it.password = p } }
        return Triple(name!!, phone!!, password)
    }
    private fun reporterOk(owner: User, farmerId: Long?) = farmerId == owner.id ||
        (teamEnabled && users[farmerId]?.let { it.role == "farmer" && it.customerId == owner.id } == true)
    private fun plantingRefs(inp: Input, owner: User): Triple<Long?, Long?, Long?> {
        val farmerId = inp.long("farmer_id"); val fieldId = inp.long("field_id"); val cropId = inp.long("crop_type_id")
        if (farmerId != null && !reporterOk(owner, farmerId)) inp.err("farmer_id", "Pilih diri sendiri atau petani Anda.")
        if (fieldId != null && fields[fieldId]?.ownerId != owner.id) inp.err("field_id", "Lahan tidak ditemukan.")
        if (cropId != null && crops[cropId]?.let { it.ownerId == null || it.ownerId == owner.id } != true) inp.err("crop_type_id", "Jenis tanaman tidak ditemukan.")
        return Triple(farmerId, fieldId, cropId)
    }
    private fun completeIfReady(r: ReportRec): Boolean {
        if (!r.photosDone || (r.video != null && r.video?.key == null)) return false
        if (!r.completed) { r.completed = true; r.uploadedAt = Instant.now(clock).toString() }
        return true
    }

    init {
        // ---------- app ----------
        on("GET", "app-version", auth = false) { json(policy(it.ex)) }
        on("GET", "app-config") {
            json(buildJsonObject {
                put("video_max_seconds", VIDEO_MAX_SECONDS); put("thumbnail_min", 3); put("thumbnail_max", 5); put("photo_max_bytes", PHOTO_MAX)
            })
        }

        // ---------- accounts ----------
        on("POST", "auth/register", auth = false) { c ->
            val inp = c.input()
            inp.text("device_name", required = true)
            val (name, phone, password) = credentials(inp, null, required = true)
            val id = nextId("user")
            users[id] = User(id, name, phone, password!!, "customer", null)
            session(users.getValue(id), 201)
        }
        on("POST", "auth/login", auth = false) { c ->
            val inp = c.input()
            val phone = inp.text("phone", required = true); val password = inp.text("password", required = true, trim = false)
            inp.text("device_name", required = true); inp.check()
            val user = users.values.firstOrNull { it.phone == normalizePhone(phone!!) && it.password == password }
                ?: throw invalid("phone", "Nomor HP atau password salah.")
            session(user, 200)
        }
        on("POST", "auth/logout") { c ->
            tokens.remove(c.ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ").trim())
            Reply(204)
        }
        on("PUT", "auth/password") { c ->
            val inp = c.input()
            val current = inp.text("current_password", required = true, trim = false)
            val password = inp.text("password", required = true, trim = false)
            if (current != null && current != c.user.password) inp.err("current_password", "Password saat ini salah.")
            if (password != null && password.length !in 8..255) inp.err("password", "Password baru minimal 8 karakter.")
            if (password != inp.text("password_confirmation", trim = false)) inp.err("password_confirmation", "Konfirmasi password tidak cocok.")
            inp.check()
            c.user.password = password!!
            json(message("Password berhasil diganti."))
        }

        // ---------- customer: reference data ----------
        on("GET", "customer/reference") { c ->
            val owner = customer(c); val parent = c.query["parent_code"].orEmpty()
            json(buildJsonObject {
                put("crop_types", JsonArray(crops.values.filter { it.active && (it.ownerId == null || it.ownerId == owner.id) }.map(::cropJson)))
                put("regions", JsonArray(regions.filter { it.parent == parent }.map { r ->
                    buildJsonObject { put("code", r.code); put("name", r.name); put("level", r.level); put("parent_code", r.parent.ifEmpty { null }) }
                }))
                put("team_enabled", teamEnabled)
            })
        }
        on("POST", "customer/crop-types") { c ->
            val owner = customer(c); val inp = c.input()
            val name = inp.text("name", required = true)
            if (name != null && crops.values.any { it.name.equals(name, true) && (it.ownerId == null || it.ownerId == owner.id) }) inp.err("name", "Jenis tanaman sudah ada.")
            inp.check()
            val id = nextId("crop")
            crops[id] = CropRec(id, name!!, owner.id, inp.bool("is_active", true))
            data(cropJson(crops.getValue(id)), 201)
        }

        // ---------- customer: fields ----------
        on("GET", "customer/fields") { c -> val owner = customer(c); list(fields.values.filter { it.ownerId == owner.id }.map(::fieldJson)) }
        fun saveField(c: Call, existing: FieldRec?): Reply {
            val owner = customer(c); val inp = c.input()
            val name = inp.text("name", required = true); val description = inp.text("description", max = 5000)
            val adm4 = inp.text("adm4_code", required = true)
            if (adm4 != null && regions.none { it.code == adm4 && it.level == 4 }) inp.err("adm4_code", "Pilih wilayah sampai desa/kelurahan.")
            val lat = inp.double("lat", -90.0..90.0); val lng = inp.double("lng", -180.0..180.0)
            inp.check()
            val field = existing?.apply { this.name = name!!; this.adm4 = adm4!!; this.lat = lat!!; this.lng = lng!!; this.description = description }
                ?: FieldRec(nextId("field"), owner.id, name!!, adm4!!, lat!!, lng!!, description).also { fields[it.id] = it }
            return data(fieldJson(field), if (existing == null) 201 else 200)
        }
        on("POST", "customer/fields") { saveField(it, null) }
        on("PUT", "customer/fields/{id}") { c -> customer(c); saveField(c, ownField(c)) }
        on("DELETE", "customer/fields/{id}") { c ->
            customer(c); val field = ownField(c)
            if (plantings.values.any { it.fieldId == field.id }) throw HttpError(409, message("Lahan masih dipakai tanaman."))
            fields.remove(field.id); Reply(204)
        }
        on("POST", "customer/fields/{id}/photo") { c ->
            customer(c); val field = ownField(c)
            val bytes = multipartPart(c.body, c.ex.requestHeaders.getFirst("Content-Type"), "photo")
                ?: throw invalid("photo", "Foto lahan wajib diunggah.")
            if (bytes.size !in 1..PHOTO_MAX) throw invalid("photo", "Foto maksimal 10 MB.")
            field.photoKey = newKey("fields/${field.id}/photo") + ".jpg"
            objects[field.photoKey!!] = Obj(bytes)
            data(fieldJson(field))
        }

        // ---------- customer: farmers (team) ----------
        on("GET", "customer/farmers") { c ->
            val owner = teamCustomer(c); list(users.values.filter { it.role == "farmer" && it.customerId == owner.id }.map(::userJson))
        }
        on("POST", "customer/farmers") { c ->
            val owner = teamCustomer(c)
            val (name, phone, password) = credentials(c.input(), null, required = true)
            val id = nextId("user")
            users[id] = User(id, name, phone, password!!, "farmer", owner.id)
            data(userJson(users.getValue(id)), 201)
        }
        on("PUT", "customer/farmers/{id}") { c ->
            teamCustomer(c); val farmer = ownFarmer(c)
            credentials(c.input(), farmer, required = false)
            data(userJson(farmer))
        }
        on("DELETE", "customer/farmers/{id}") { c ->
            teamCustomer(c); val farmer = ownFarmer(c)
            if (plantings.values.any { it.farmerId == farmer.id }) throw HttpError(409, message("Petani masih ditugaskan pada tanaman."))
            users.remove(farmer.id); tokens.values.removeAll { it == farmer.id }; Reply(204)
        }

        // ---------- customer: plantings ----------
        on("GET", "customer/plantings") { c -> val owner = customer(c); list(plantings.values.filter { it.ownerId == owner.id }.map(::managedJson)) }
        fun savePlanting(c: Call, existing: PlantingRec?): Reply {
            val owner = customer(c); val inp = c.input()
            val (farmerId, fieldId, cropId) = plantingRefs(inp, owner)
            val category = inp.text("category", required = true)
            if (category != null && category !in CATEGORIES) inp.err("category", "Pilih perlakuan tanaman.")
            val treatment = inp.text("treatment")
            if (category == "custom" && treatment == null) inp.err("treatment", "Isi perlakuan tanaman.")
            val startDate = inp.date("start_date")
            val interval = inp.int("report_interval_days", 1..65535) ?: 1
            val name = inp.text("name"); val notes = inp.text("notes", max = 5000)
            val harvestDays = inp.int("harvest_days", 1..65535)
            val area = inp.area("area_m2", required = false)
            val fertilizers = if (inp.present("preparation_fertilizers")) inp.fertilizers() else null
            inp.check()
            val p = existing?.apply {
                this.farmerId = farmerId!!; this.fieldId = fieldId!!; this.cropId = cropId!!; this.category = category!!
                this.startDate = startDate; this.interval = interval; this.name = name; this.notes = notes; this.harvestDays = harvestDays
                this.journal = inp.bool("journal", journal); area?.let { areaM2 = it }; fertilizers?.let { this.fertilizers = it }
            } ?: PlantingRec(nextId("planting"), owner.id, farmerId!!, fieldId!!, cropId!!, category!!, startDate, interval, name, null,
                notes, harvestDays, inp.bool("journal", false), area, fertilizers ?: JsonArray(emptyList())).also { plantings[it.id] = it }
            p.treatment = treatment.takeIf { category == "custom" }
            return data(plantingJson(p, owner.id), if (existing == null) 201 else 200)
        }
        on("POST", "customer/plantings") { savePlanting(it, null) }
        on("PUT", "customer/plantings/{id}") { c -> customer(c); savePlanting(c, ownPlanting(c)) }
        on("DELETE", "customer/plantings/{id}") { c ->
            customer(c); val p = ownPlanting(c)
            plantings.remove(p.id); reports.values.removeAll { it.plantingId == p.id }; Reply(204)
        }
        on("PUT", "customer/plantings/{id}/status") { c ->
            customer(c); val p = ownPlanting(c); val inp = c.input()
            val status = inp.text("status", required = true); val expected = inp.text("expected_status", required = true)
            if (status != null && status !in STATUSES) inp.err("status", "Status tidak dikenal.")
            inp.check()
            if (expected != p.status) throw HttpError(409, message("Status tanaman sudah berubah. Muat ulang data."))
            p.status = status!!
            data(managedJson(p))
        }
        on("POST", "customer/planting-groups") { c ->
            val owner = customer(c); val inp = c.input()
            val uuid = inp.text("client_uuid", required = true, max = 64); val name = inp.text("name", required = true, max = 240)
            val (farmerId, fieldId, cropId) = plantingRefs(inp, owner)
            val startDate = inp.date("start_date"); val harvestDays = inp.int("harvest_days", 1..65535)
            val blocks = inp.objects("blocks", 2)
            if (blocks.isEmpty() || !inp.present("blocks")) inp.err("blocks", "Pilih satu atau dua blok yang berbeda.")
            val parsed = blocks.map { b ->
                val type = b.text("block_type", required = true)
                if (type != null && type !in BLOCK_TYPES) b.err("block_type", "Pilih jenis blok.")
                Block(type, b.area("area_m2", required = true), b.text("notes", max = 5000), b.fertilizers())
            }
            if (parsed.map { it.type }.distinct().size != parsed.size) inp.err("blocks", "Pilih satu atau dua blok yang berbeda.")
            inp.check()
            val groupKey = "${owner.id}/$uuid"
            groups[groupKey]?.let { done -> return@on list(done.mapNotNull { plantings[it] }.map { plantingJson(it, owner.id) }) }
            val groupId = nextId("group")
            // A Helios block is recorded as category "booster", a non-Helios block as "organic"; both are journals.
            val created = parsed.map { b ->
                PlantingRec(nextId("planting"), owner.id, farmerId!!, fieldId!!, cropId!!, if (b.type == "helios") "booster" else "organic",
                    startDate, 1, name, null, b.notes, harvestDays, true, b.area, b.fertilizers, groupId, b.type)
                    .also { plantings[it.id] = it }
            }
            groups[groupKey] = created.map { it.id }
            data(JsonArray(created.map { plantingJson(it, owner.id) }), 201)
        }

        // ---------- plantings as the reporter sees them ----------
        on("GET", "plantings") { c ->
            list(plantings.values.filter { it.farmerId == c.user.id || it.ownerId == c.user.id }.map { plantingJson(it, c.user.id) })
        }
        on("GET", "plantings/{id}") { c -> data(plantingJson(visiblePlanting(c), c.user.id)) }
        on("GET", "plantings/{id}/reports") { c ->
            val p = visiblePlanting(c); val page = c.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val completeOnly = c.query["complete"] == "1"
            val rows = reports.values.filter { it.plantingId == p.id && (!completeOnly || it.completed) }
                .sortedWith(compareByDescending<ReportRec> { it.date }.thenByDescending { it.id })
            list(rows.drop((page - 1) * PAGE).take(PAGE).map(::reportJson))
        }

        // ---------- reports ----------
        on("POST", "plantings/{id}/reports") { c ->
            val p = visiblePlanting(c)
            if (p.farmerId != c.user.id) throw HttpError(403, message("Pelaporan ditugaskan kepada petani."))
            val inp = c.input()
            val uuid = inp.text("client_uuid", required = true, max = 36)
            if (uuid != null && !UUID_RE.matches(uuid)) inp.err("client_uuid", "client_uuid harus UUID.")
            val notes = inp.text("notes", max = 1000); val recordedAt = inp.instant("recorded_at")
            val takenAt = inp.instant("photo_taken_at")
            val photos = inp.objects("photos", 5).map { it.int("sort", 1..5, required = true) to it.instant("taken_at", required = true) }
                .ifEmpty { listOfNotNull(takenAt?.let { 1 to it }) }
            if (photos.map { it.first }.distinct().size != photos.size) inp.err("photos", "Urutan foto harus berbeda.")
            val today = today()
            if (!p.journal) photos.forEachIndexed { i, (_, at) ->
                if (at != null && Instant.parse(at).atZone(ZONE).toLocalDate() != today) inp.err("photos.$i.taken_at", "Foto harus diambil hari ini.")
            }
            inp.check()
            if (reports.values.any { it.uuid == uuid }) throw HttpError(409, message("Laporan ini sudah pernah dikirim."))
            if (!p.journal && reports.values.any { it.plantingId == p.id && it.date == today }) throw HttpError(409, message("Laporan lain sudah ada untuk tanggal ini."))
            if (p.status !in ACTIVE) throw invalid("status", "Tanaman ini sudah selesai.")
            if (schedule(p, today, null).first != "due_today") throw invalid("scheduled_date", "Belum jadwal laporan.")
            val id = nextId("report")
            val slots = photos.associate { (sort, at) -> sort!! to PhotoSlot(newKey("reports/$id/photo-$sort") + ".jpg", at!!) }
            writable += slots.values.map { it.key }
            val report = ReportRec(id, p.id, uuid!!, today, notes, slots, recordedAt, inp.bool("video_expected", false)).also { reports[id] = it }
            json(buildJsonObject {
                put("data", reportJson(report)); put("photo_upload_url", url(slots[1]?.key))
                putJsonArray("photo_upload_urls") { slots.toSortedMap().forEach { (sort, s) -> add(buildJsonObject { put("sort", sort); put("url", url(s.key)) }) } }
            }, 201)
        }
        on("POST", "reports/{id}/photo/complete") { c ->
            val r = reporterReport(c)
            val sort = c.query["sort"]?.toIntOrNull() ?: 1
            val slot = r.photos[sort] ?: throw invalid("sort", "Foto dengan urutan ini tidak ada pada laporan.")
            if (!slot.confirmed && slot.key !in objects) throw HttpError(409, message("Foto belum diterima penyimpanan."))
            slot.confirmed = true
            // complete=1 finishes a photo-only report; one announced with video_expected waits for the video.
            if (c.query["complete"] == "1" && (!r.videoExpected || r.video != null)) completeIfReady(r)
            data(reportJson(r))
        }
        on("POST", "reports/{id}/complete") { c ->
            val r = reporterReport(c)
            if (!r.completed && r.photos.isEmpty() && r.video == null && r.notes == null) throw invalid("report", "Minimal sertakan foto, video, atau catatan laporan.")
            if (!completeIfReady(r)) throw HttpError(409, message("Unggahan laporan belum lengkap."))
            data(reportJson(r))
        }
        on("POST", "reports/{id}/video/start") { c ->
            val r = reporterReport(c); val inp = c.input()
            val recordedAt = inp.instant("recorded_at", required = true); val duration = inp.int("duration_sec", 1..VIDEO_MAX_SECONDS, required = true)
            val size = inp.long("size_bytes")?.takeIf { it in 1..VIDEO_MAX_BYTES } ?: null.also { inp.err("size_bytes", "Ukuran video tidak valid.") }
            val thumbs = inp.int("thumbnail_count", 3..5, required = true); val notes = inp.text("notes", max = 1000)
            inp.check()
            if (r.completed || r.video?.key != null) throw HttpError(409, message("Video laporan sudah lengkap."))
            val old = r.video
            val video = if (old != null && !inp.bool("restart", false) && old.size == size && old.duration == duration && old.thumbKeys.size == thumbs) old else {
                old?.let { uploads.remove(it.uploadId) }
                val uploadId = UUID.randomUUID().toString().replace("-", "")
                uploads[uploadId] = HashMap()
                VideoRec(uploadId, size!!, duration!!, (1..thumbs!!).associateWith { newKey("reports/${r.id}/thumb-$it") + ".jpg" })
                    .also { v -> writable += v.thumbKeys.values; r.video = v }
            }
            r.recordedAt = r.recordedAt ?: recordedAt; notes?.let { r.notes = it }
            json(buildJsonObject {
                put("upload_id", video.uploadId); put("part_size", PART_SIZE); put("part_urls", partUrls(video, 1..partCount(video)))
                putJsonArray("thumbnail_urls") { video.thumbKeys.toSortedMap().forEach { (sort, key) -> add(buildJsonObject { put("sort", sort); put("url", url(key)) }) } }
            })
        }
        on("POST", "reports/{id}/video/parts") { c ->
            val r = reporterReport(c); val video = r.video?.takeIf { it.key == null } ?: throw HttpError(409, message("Unggahan video belum dimulai."))
            val numbers = (c.input().o["part_numbers"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content?.toIntOrNull() }
            if (numbers == null || numbers.any { it == null || it !in 1..partCount(video) }) throw invalid("part_numbers", "Nomor bagian video tidak valid.")
            json(buildJsonObject { put("part_urls", partUrls(video, numbers.filterNotNull())) })
        }
        on("POST", "reports/{id}/video/complete") { c ->
            val r = reporterReport(c); val video = r.video ?: throw HttpError(409, message("Unggahan video belum dimulai."))
            if (video.key == null) {
                val stored = uploads[video.uploadId] ?: throw HttpError(409, message("Unggahan video tidak ditemukan."))
                val sent = (c.input().o["parts"] as? JsonArray).orEmpty().map { e ->
                    val o = e as? JsonObject
                    ((o?.get("part_number") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0) to (o?.get("etag") as? JsonPrimitive)?.content.orEmpty()
                }
                val n = partCount(video)
                if (sent.map { it.first } != (1..n).toList()) throw invalid("parts", "Semua bagian video 1–$n harus dikirim berurutan.")
                sent.forEach { (number, etag) ->
                    val part = stored[number]
                    if (part == null || part.etag.trim('"') != etag.trim('"')) throw invalid("parts", "ETag bagian $number tidak cocok.")
                    val expected = minOf(video.size, PART_SIZE * number) - PART_SIZE * (number - 1)
                    if (part.bytes.size.toLong() != expected) throw invalid("parts", "Ukuran bagian $number tidak sesuai.")
                }
                if (video.thumbKeys.values.any { it !in objects }) throw invalid("thumbnails", "Semua thumbnail harus diunggah.")
                video.key = newKey("reports/${r.id}/video") + ".mp4"
                objects[video.key!!] = Obj((1..n).fold(ByteArray(0)) { acc, i -> acc + stored.getValue(i).bytes })
                uploads.remove(video.uploadId)
            }
            completeIfReady(r)
            data(reportJson(r))
        }
    }

    private fun partCount(v: VideoRec) = ((v.size + PART_SIZE - 1) / PART_SIZE).toInt()
    private fun partUrls(v: VideoRec, numbers: Iterable<Int>) = buildJsonArray {
        numbers.forEach { n -> add(buildJsonObject { put("part_number", n); put("url", "$baseUrl/storage/mp/${v.uploadId}/$n") }) }
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Jakarta")
        const val PAGE = 25
        const val PART_SIZE = 5_242_880L
        const val PHOTO_MAX = 10_485_760
        const val VIDEO_MAX_SECONDS = 30
        const val VIDEO_MAX_BYTES = 200L * 1024 * 1024
        val ACTIVE = setOf("tanam", "berkembang")
        val STATUSES = setOf("tanam", "berkembang", "panen", "gagal", "archived")
        val CATEGORIES = setOf("organic", "booster", "custom")
        val BLOCK_TYPES = setOf("helios", "non_helios")
        val UUID_RE = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}

fun main(args: Array<String>) {
    val options = args.drop(1).chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val server = BackendServer(
        port = args.firstOrNull()?.toInt() ?: 0,
        minVersionCode = options["min-version-code"]?.toInt() ?: 0,
        latestVersionCode = options["latest-version-code"]?.toInt() ?: 0,
        latestVersionName = options["latest-version-name"] ?: "1.0.0",
        teamEnabled = options["team-enabled"]?.toBooleanStrict() ?: true,
    )
    server.start()
    println("Backend stand-in listening on ${server.apiUrl}")
}
