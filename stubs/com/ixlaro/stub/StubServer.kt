/*
 * Stand-in for the app's PHP backend (core/api.php), which cannot be had here. A small HTTP server
 * on the loopback address (JDK HttpServer plus org.json) that keeps users, tokens, vehicles and
 * their maintenance, fuel logs, documents, utilities and photos, listings, businesses, promotions
 * and notifications in memory and answers every action the app calls with the
 * {success, message, data} envelope. Uploaded photos are kept in a temp folder and served back
 * under their file_path; /downloads/<name>.apk serves the file named by the update_apk setting.
 * Settings come from stubs/data/stub.properties, overridden by -Dstub.<key>=<value>; countries,
 * cities, the vehicle catalogue and the seeded admin account come from stubs/data/catalog.json.
 */
package com.ixlaro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An API error: the HTTP status and the message of the reply. */
private class Fail(val status: Int, message: String) : Exception(message)

private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** One in-memory table: rows by id, ids from the table's own counter, created_at stamped. */
private class Table {
    val rows = LinkedHashMap<Int, JSONObject>()
    private var next = 1
    fun add(row: JSONObject): JSONObject {
        val id = next++
        rows[id] = row.put("id", id).put("created_at", LocalDateTime.now().format(STAMP))
        return row
    }
    fun all() = rows.values.toList()
    fun removeIf(test: (JSONObject) -> Boolean) { rows.values.removeIf(test) }
}

/** One part of a multipart body; fileName is null for a text field. */
private class Part(val name: String, val fileName: String?, val mime: String, val bytes: ByteArray)

// Request values arrive as JSON values (POST) or strings (GET, multipart); these read both.
private fun JSONObject.text(k: String) = if (isNull(k)) "" else optString(k).trim()
private fun JSONObject.number(k: String): Double? = when (val v = opt(k)) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull()
    else -> null
}
private fun JSONObject.flag(k: String) = when (val v = opt(k)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v.trim() == "1" || v.trim().equals("true", ignoreCase = true)
    else -> false
}
private fun JSONObject.need(k: String): Int = optInt(k).takeIf { it > 0 } ?: fail(400, "$k is required")
private fun JSONObject.uid() = optInt("user_id")
private fun JSONObject.vid() = optInt("vehicle_id")
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
private fun date(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

/** True when the date lies between today and today + 30 days, both included. */
private fun soon(s: String, today: LocalDate) =
    date(s)?.let { !it.isBefore(today) && !it.isAfter(today.plusDays(30)) } ?: false

private fun done(message: String) = JSONObject().put("message", message)
private fun adminDone(message: String) =
    JSONObject().put("result", JSONObject().put("success", true).put("message", message))
private fun list(key: String, items: List<Any>) = JSONObject().put(key, JSONArray(items))

class StubServer(dataDir: File = File("stubs/data")) {
    val settings: MutableMap<String, String> = ConcurrentHashMap()
    val port: Int get() = server?.address?.port ?: -1

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    // Made on the first upload, so a server that never stores a photo leaves no folder behind.
    private val uploadsDir = lazy { Files.createTempDirectory("stub-uploads").toFile() }
    private val uploads by uploadsDir
    private val lock = Any()
    private val random = SecureRandom()
    private val catalog: JSONObject
    private val tokens = HashMap<String, Int>()
    private val users = Table()
    private val vehicles = Table()
    private val maintenance = Table()
    private val fuelLogs = Table()
    private val documents = Table()
    private val utilities = Table()
    private val photos = Table()
    private val listings = Table()
    private val businesses = Table()
    private val promotions = Table()
    private val notifications = Table()

    init {
        val props = Properties()
        File(dataDir, "stub.properties").takeIf { it.isFile }?.reader()?.use { props.load(it) }
        props.stringPropertyNames().forEach { settings[it] = props.getProperty(it) }
        System.getProperties().stringPropertyNames().filter { it.startsWith("stub.") }
            .forEach { settings[it.removePrefix("stub.")] = System.getProperty(it) }
        catalog = JSONObject(File(dataDir, "catalog.json").readText())
        val admin = catalog.getJSONObject("admin")
        users.add(newUser(admin.text("name"), admin.text("email"), admin.getString("password")).put("is_admin", 1))
    }

    fun start(port: Int = settings["port"]?.trim()?.toInt() ?: 8088): StubServer {
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        if (uploadsDir.isInitialized()) uploads.deleteRecursively()
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val path = URLDecoder.decode(ex.requestURI.rawPath, Charsets.UTF_8)
            when {
                path == "/core/api.php" -> api(ex)
                path.startsWith("/uploads/") -> {
                    val photo = synchronized(lock) { photos.all().find { "/" + it.text("file_path") == path } }
                    if (photo == null) reply(ex, 404, "Not found")
                    else send(ex, 200, File(uploads, photo.text("file_path")).readBytes(), photo.text("mime"))
                }
                path.startsWith("/downloads/") && path.endsWith(".apk") -> {
                    val apk = File(settings["update_apk"].orEmpty())
                    if (!apk.isFile) reply(ex, 404, "Update file not found")
                    else send(ex, 200, apk.readBytes(), "application/vnd.android.package-archive")
                }
                else -> reply(ex, 404, "Not found")
            }
        } catch (e: Exception) {
            runCatching { reply(ex, 500, e.message ?: "Server error") }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange) {
        val p = JSONObject()
        ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            p.put(URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8),
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8))
        }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        var file: Part? = null
        val (status, root) = try {
            if (type.startsWith("multipart/", ignoreCase = true)) {
                for (part in multipart(body, type)) {
                    if (part.fileName == null) p.put(part.name, String(part.bytes, Charsets.UTF_8))
                    else if (part.name == "photo") file = part
                }
            } else if (body.isNotEmpty()) {
                val j = JSONObject(String(body, Charsets.UTF_8))
                j.keys().forEach { p.put(it, j.get(it)) }
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
            val data = synchronized(lock) { dispatch(p.text("action"), p, token, file) }
            val message = data.optString("message").ifEmpty { data.optJSONObject("result")?.optString("message").orEmpty() }
            200 to JSONObject().put("success", true).put("message", message).put("data", data)
        } catch (e: Fail) {
            e.status to JSONObject().put("success", false).put("message", e.message)
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("success", false).put("message", "Invalid request")
        }
        send(ex, status, root.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun reply(ex: HttpExchange, status: Int, message: String) = send(ex, status,
        JSONObject().put("success", false).put("message", message).toString().toByteArray(),
        "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Splits a multipart/form-data body on the boundary named in its Content-Type. */
    private fun multipart(body: ByteArray, type: String): List<Part> {
        val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim(' ', '"')
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the string split.
        return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).filter { it.startsWith("\r\n") }.map { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            fun header(re: String) = Regex(re, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            Part(header("\\bname=\"([^\"]*)\"").orEmpty(), header("filename=\"([^\"]*)\""),
                header("content-type:\\s*([^\\s;]+)") ?: "application/octet-stream",
                chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    // ── Rows and their JSON ────────────────────────────────────────────────

    private fun setting(k: String) = settings[k].orEmpty().trim().lowercase() in setOf("1", "true", "yes")

    private fun digest(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).hex()

    private fun setPassword(u: JSONObject, password: String) {
        val salt = ByteArray(16).also(random::nextBytes).hex()
        u.put("salt", salt).put("password_hash", digest(salt, password))
    }

    private fun checkPassword(u: JSONObject, password: String) =
        MessageDigest.isEqual(digest(u.text("salt"), password).toByteArray(), u.text("password_hash").toByteArray())

    private fun newUser(name: String, email: String, password: String) = JSONObject()
        .put("name", name).put("email", email.lowercase()).put("phone", "").put("country", "").put("city", "")
        .put("is_admin", 0).put("unit_system", "km").put("language", "en").also { setPassword(it, password) }

    private fun findUser(email: String) = users.all().find { it.text("email").equals(email, ignoreCase = true) }

    private fun userOut(u: JSONObject) = JSONObject(u, arrayOf("id", "name", "email", "phone", "country", "city",
        "is_admin", "unit_system", "language", "created_at"))

    private fun of(t: Table, vehicleId: Int) = t.all().filter { it.vid() == vehicleId }

    /**
     * A maintenance record is due when its next_date is at most 30 days away (or already past), or
     * its next_mileage is set and at most 500 km above the vehicle's current mileage.
     */
    private fun due(m: JSONObject, v: JSONObject, today: LocalDate): Boolean {
        val next = date(m.text("next_date"))
        val nextKm = m.number("next_mileage") ?: 0.0
        return (next != null && !next.isAfter(today.plusDays(30))) ||
            (nextKm > 0 && nextKm <= (v.number("mileage") ?: 0.0) + 500)
    }

    private fun vehicleOut(v: JSONObject): JSONObject {
        val id = v.getInt("id")
        val today = LocalDate.now()
        return JSONObject(v.toString())
            .put("upcoming_maintenance", of(maintenance, id).count { due(it, v, today) })
            .put("upcoming_document_expiration", of(documents, id).count { soon(it.text("end_date"), today) })
            .put("upcoming_utility_expiration", of(utilities, id).count { soon(it.text("expiry_date"), today) })
            .put("last_fuel_date", lastFuel(id) ?: JSONObject.NULL)
    }

    private fun lastFuel(vehicleId: Int) = of(fuelLogs, vehicleId).maxOfOrNull { it.text("date") }

    private fun listingOut(l: JSONObject): JSONObject {
        val v = vehicles.rows[l.vid()]
        return JSONObject(l.toString()).put("seller_name", users.rows[l.uid()]?.text("name").orEmpty())
            .put("make", v?.text("make").orEmpty()).put("model", v?.text("model").orEmpty())
            .put("year", v?.optInt("year") ?: 0).put("mileage", v?.number("mileage") ?: 0.0)
    }

    private fun businessOut(b: JSONObject) = JSONObject(b.toString())
        .put("owner_name", users.rows[b.uid()]?.text("name").orEmpty())
        .put("contact_info", listOf("phone", "email", "website", "address").map { b.text(it) }
            .filter { it.isNotEmpty() }.joinToString(", "))

    /**
     * Litres filled after the first full fill up to and including the last full fill (partial
     * fills in between count too), over the distance between those two full fills, per 100 km.
     */
    private fun consumption(vehicleId: Int): JSONObject {
        val logs = of(fuelLogs, vehicleId).sortedBy { it.number("mileage") ?: 0.0 }
        val first = logs.indexOfFirst { it.optInt("full_tank") == 1 }
        val last = logs.indexOfLast { it.optInt("full_tank") == 1 }
        val distance = if (first < last) logs[last].number("mileage")!! - logs[first].number("mileage")!! else 0.0
        if (distance <= 0) return JSONObject().put("success", false)
        val liters = logs.subList(first + 1, last + 1).sumOf { it.number("liters") ?: 0.0 }
        return JSONObject().put("success", true)
            .put("consumption_per_100km", String.format(Locale.US, "%.2f", liters / distance * 100))
    }

    private fun notify(userId: Int, type: String, title: String, message: String, link: String) {
        notifications.add(JSONObject().put("user_id", userId).put("type", type).put("title", title)
            .put("message", message).put("link", link).put("is_read", 0))
    }

    private fun ownVehicle(userId: Int, id: Int) =
        vehicles.rows[id]?.takeIf { it.uid() == userId } ?: fail(404, "Vehicle not found")

    /** A record of one of the caller's vehicles, by the request's id and vehicle_id. */
    private fun ownRecord(t: Table, userId: Int, p: JSONObject, what: String): JSONObject {
        val v = ownVehicle(userId, p.need("vehicle_id"))
        return t.rows[p.need("id")]?.takeIf { it.vid() == v.getInt("id") } ?: fail(404, "$what not found")
    }

    private fun applyVehicle(v: JSONObject, p: JSONObject) {
        for (k in listOf("make", "model", "engine", "type", "vin", "registration_number", "fuel_type",
                "transmission", "purchase_date", "notes")) if (p.has(k)) v.put(k, p.text(k))
        for (k in listOf("year", "power")) if (p.has(k)) v.put(k, p.number(k)?.toInt() ?: 0)
        if (p.has("mileage")) v.put("mileage", p.number("mileage") ?: 0.0)
        for (k in listOf("purchase_price", "estimated_value")) if (p.has(k)) v.put(k, p.number(k) ?: JSONObject.NULL)
        if (v.text("make").isEmpty()) fail(400, "Make is required")
        if (v.text("type").isEmpty()) v.put("type", "car")
    }

    private fun deletePhoto(ph: JSONObject) {
        photos.rows.remove(ph.getInt("id"))
        File(uploads, ph.text("file_path")).delete()
    }

    private fun deleteVehicle(id: Int) {
        vehicles.rows.remove(id)
        for (t in listOf(maintenance, fuelLogs, documents, utilities)) t.removeIf { it.vid() == id }
        of(photos, id).forEach { deletePhoto(it) }
        listings.all().filter { it.vid() == id }.forEach { it.put("vehicle_id", JSONObject.NULL) }
    }

    private fun deleteUser(id: Int) {
        vehicles.all().filter { it.uid() == id }.forEach { deleteVehicle(it.getInt("id")) }
        for (t in listOf(listings, businesses, notifications)) t.removeIf { it.uid() == id }
        tokens.values.removeIf { it == id }
        users.rows.remove(id)
    }

    private fun catalogModels(make: String) = catalog.getJSONArray("makes").let { a -> List(a.length()) { a.getJSONObject(it) } }
        .filter { make.isEmpty() || it.text("name").equals(make, ignoreCase = true) }
        .flatMap { m -> m.getJSONArray("models").let { a -> List(a.length()) { a.getJSONObject(it).put("make", m.text("name")) } } }

    // ── Actions ────────────────────────────────────────────────────────────

    private fun dispatch(action: String, p: JSONObject, token: String?, file: Part?): JSONObject {
        val today = LocalDate.now()
        // Read only by the actions that need a session, so the public ones work without a token.
        val me: JSONObject by lazy {
            token?.let { tokens[it] }?.let { users.rows[it] }
                ?: fail(401, if (token == null) "Authentication required" else "Invalid or expired token")
        }
        val uid by lazy { me.getInt("id") }
        if (action.startsWith("admin_") && me.optInt("is_admin") != 1) fail(403, "Administrator access required")
        return when (action) {
            // ── Public ──
            "site_info" -> JSONObject().put("site_name", settings["site_name"].orEmpty())
                .put("site_slogan", settings["site_slogan"].orEmpty()).put("site_email", settings["site_email"].orEmpty())
                .put("site_logo", settings["site_logo"].orEmpty())
                .put("marketplace_enabled", setting("marketplace_enabled"))
                .put("promotions_enabled", setting("promotions_enabled"))
                .put("businesses_enabled", setting("businesses_enabled"))
            "app_version" -> {
                val name = settings["update_version_name"].orEmpty()
                JSONObject().put("version_code", settings["update_version_code"]?.trim()?.toIntOrNull() ?: 0)
                    .put("version_name", name).put("notes", settings["update_notes"].orEmpty())
                    .put("apk_url", "downloads/app-$name.apk")
            }
            "countries" -> JSONObject().put("countries", catalog.getJSONArray("countries"))
            "cities" -> {
                val q = p.text("q")
                val all = catalog.getJSONObject("cities").optJSONArray(p.text("cc").uppercase()) ?: JSONArray()
                list("cities", List(all.length()) { all.getString(it) }.filter { it.contains(q, ignoreCase = true) })
            }
            "register" -> {
                val name = p.text("name").ifEmpty { fail(400, "Name is required") }
                val email = p.text("email").lowercase()
                if (!email.contains("@")) fail(400, "A valid email is required")
                val password = p.optString("password")
                if (password.length < 8) fail(400, "Password must be at least 8 characters")
                if (!p.flag("terms")) fail(400, "You must accept the terms")
                if (findUser(email) != null) fail(409, "Email is already registered")
                val u = users.add(newUser(name, email, password))
                for (k in listOf("phone", "country", "city", "unit_system", "language")) if (p.text(k).isNotEmpty()) u.put(k, p.text(k))
                notify(u.getInt("id"), "welcome", "Welcome to ${settings["site_name"].orEmpty()}",
                    "Your account is ready. Add your first vehicle to get started.", "garage")
                done("Registration successful")
            }
            "login" -> {
                val u = findUser(p.text("email"))
                if (u == null || !checkPassword(u, p.optString("password"))) fail(401, "Invalid email or password")
                val t = ByteArray(24).also(random::nextBytes).hex()
                tokens[t] = u.getInt("id")
                done("Login successful").put("token", t).put("user", userOut(u))
            }

            // ── Account ──
            "me" -> userOut(me)
            "logout" -> {
                val id = uid
                tokens.entries.removeIf { it.key == token && it.value == id }
                done("Logged out")
            }
            "update_profile" -> {
                if (p.has("name") && p.text("name").isEmpty()) fail(400, "Name is required")
                if (p.has("email")) {
                    val email = p.text("email").lowercase()
                    if (!email.contains("@")) fail(400, "A valid email is required")
                    if (findUser(email)?.let { it !== me } == true) fail(409, "Email is already registered")
                    me.put("email", email)
                }
                for (k in listOf("name", "phone", "country", "city", "unit_system", "language")) if (p.has(k)) me.put(k, p.text(k))
                done("Profile updated").put("user", userOut(me))
            }
            "change_password" -> {
                // 400, not 401: the app treats a 401 as a dead session.
                if (!checkPassword(me, p.optString("current_password"))) fail(400, "Current password is incorrect")
                val next = p.optString("new_password")
                if (next.length < 8) fail(400, "New password must be at least 8 characters")
                setPassword(me, next)
                done("Password changed")
            }

            // ── Dashboard and notifications ──
            "dashboard" -> {
                val mine = vehicles.all().filter { it.uid() == uid }
                val ids = mine.map { it.getInt("id") }.toSet()
                val docs = documents.all().filter { it.vid() in ids && soon(it.text("end_date"), today) }
                val utils = utilities.all().filter { it.vid() in ids && soon(it.text("expiry_date"), today) }
                fun expiring(r: JSONObject, type: String, title: String, end: String) = vehicles.rows[r.vid()]!!.let { v ->
                    JSONObject().put("make", v.text("make")).put("model", v.text("model")).put("document_type", type)
                        .put("title", title).put("end_date", end).put("vehicle_id", r.vid())
                }
                val expirations = docs.map { expiring(it, it.text("document_type"), it.text("title"), it.text("end_date")) } +
                    utils.map { expiring(it, it.text("utility_type"), it.text("name").ifEmpty { it.text("utility_type") }, it.text("expiry_date")) }
                JSONObject()
                    .put("stats", JSONObject().put("vehicles", mine.size)
                        .put("maintenance_due", maintenance.all().count { m -> m.vid() in ids && due(m, vehicles.rows[m.vid()]!!, today) })
                        .put("docs_expiring", docs.size).put("utilities_expiring", utils.size)
                        .put("fuel_logs", fuelLogs.all().count { it.vid() in ids }))
                    .put("expirations", JSONArray(expirations.sortedBy { it.text("end_date") }))
                    .put("recent_vehicles", JSONArray(mine.sortedByDescending { it.getInt("id") }.take(5).map { vehicleOut(it) }))
                    .put("notifications_unread", notifications.all().count { it.uid() == uid && it.optInt("is_read") == 0 })
            }
            "get_notifications" -> {
                val mine = notifications.all().filter { it.uid() == uid }
                list("notifications", mine.sortedByDescending { it.getInt("id") }.take(p.optInt("limit", 20)))
                    .put("unread", mine.count { it.optInt("is_read") == 0 })
            }
            "mark_notification_read" -> {
                val n = notifications.rows[p.need("id")]?.takeIf { it.uid() == uid } ?: fail(404, "Notification not found")
                n.put("is_read", 1)
                done("Notification marked as read")
            }
            "mark_all_notifications_read" -> {
                notifications.all().filter { it.uid() == uid }.forEach { it.put("is_read", 1) }
                done("All notifications marked as read")
            }

            // ── Catalogue ──
            "vehicle_makes" -> {
                val type = p.text("type")
                val models = catalogModels("").filter { type.isEmpty() || it.text("type") == type }
                list("makes", models.map { it.text("make") }.distinct())
            }
            "vehicle_models" -> {
                val type = p.text("type")
                list("models", catalogModels(p.text("make").ifEmpty { fail(400, "Make is required") })
                    .filter { type.isEmpty() || it.text("type") == type }
                    .map { JSONObject(it, arrayOf("name", "display", "yearStart", "yearEnd", "type")) })
            }
            "vehicle_engines" -> {
                val model = catalogModels(p.text("make").ifEmpty { fail(400, "Make is required") })
                    .find { it.text("name").equals(p.text("model"), ignoreCase = true) }
                JSONObject().put("engines", model?.optJSONArray("engines") ?: JSONArray())
            }

            // ── Vehicles ──
            "get_vehicles" -> list("vehicles", vehicles.all().filter { it.uid() == uid }.map { vehicleOut(it) })
            "add_vehicle" -> {
                val v = JSONObject().put("user_id", uid).put("type", "car").put("year", 0).put("mileage", 0.0).put("power", 0)
                    .put("purchase_price", JSONObject.NULL).put("estimated_value", JSONObject.NULL)
                for (k in listOf("model", "engine", "vin", "registration_number", "fuel_type", "transmission", "purchase_date", "notes")) v.put(k, "")
                applyVehicle(v, p)
                done("Vehicle added").put("id", vehicles.add(v).getInt("id"))
            }
            "update_vehicle" -> {
                val v = JSONObject(ownVehicle(uid, p.need("id")).toString())
                applyVehicle(v, p)
                vehicles.rows[v.getInt("id")] = v
                done("Vehicle updated")
            }
            "delete_vehicle" -> { deleteVehicle(ownVehicle(uid, p.need("id")).getInt("id")); done("Vehicle deleted") }
            "get_vehicle_detail" -> {
                val v = ownVehicle(uid, p.need("vehicle_id"))
                val id = v.getInt("id")
                JSONObject().put("vehicle", vehicleOut(v))
                    .put("maintenance", JSONArray(of(maintenance, id).sortedByDescending { it.text("date") }))
                    .put("fuel_logs", JSONArray(of(fuelLogs, id).sortedWith(compareByDescending<JSONObject> { it.text("date") }
                        .thenByDescending { it.number("mileage") })))
                    .put("documents", JSONArray(of(documents, id).sortedBy { it.text("end_date") }))
                    .put("utilities", JSONArray(of(utilities, id)))
                    .put("photos", JSONArray(of(photos, id).sortedBy { it.optInt("sort_order") }))
                    .put("consumption", consumption(id))
            }
            "get_recent_fuel_vehicles" -> list("vehicles", vehicles.all().filter { it.uid() == uid }
                .sortedWith(compareByDescending<JSONObject> { lastFuel(it.getInt("id")).orEmpty() }.thenByDescending { it.getInt("id") })
                .take(p.optInt("limit", 50)).map { vehicleOut(it) })

            // ── Photos ──
            "get_vehicle_photos" -> list("photos", of(photos, ownVehicle(uid, p.need("vehicle_id")).getInt("id"))
                .sortedBy { it.optInt("sort_order") })
            "add_vehicle_photo" -> {
                val vehicleId = ownVehicle(uid, p.need("vehicle_id")).getInt("id")
                val f = file?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "Photo is required")
                val row = photos.add(JSONObject().put("vehicle_id", vehicleId).put("sort_order", of(photos, vehicleId).size)
                    .put("mime", f.mime))
                val name = f.fileName.orEmpty().replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifEmpty { "photo.jpg" }
                val path = "uploads/vehicles/$vehicleId/${row.getInt("id")}-$name"
                File(uploads, path).apply { parentFile.mkdirs(); writeBytes(f.bytes) }
                row.put("file_path", path)
                done("Photo uploaded").put("photo", row)
            }
            "delete_vehicle_photo" -> { deletePhoto(ownRecord(photos, uid, p, "Photo")); done("Photo deleted") }

            // ── Maintenance, fuel, documents, utilities ──
            "add_maintenance" -> {
                val vehicleId = ownVehicle(uid, p.need("vehicle_id")).getInt("id")
                val type = p.text("service_type").ifEmpty { fail(400, "Service type is required") }
                maintenance.add(JSONObject().put("vehicle_id", vehicleId).put("service_type", type)
                    .put("date", p.text("date").ifEmpty { today.toString() }).put("mileage", p.number("mileage") ?: 0.0)
                    .put("next_mileage", p.number("next_mileage") ?: 0.0).put("next_date", p.text("next_date"))
                    .put("cost", p.number("cost") ?: 0.0).put("notes", p.text("notes"))
                    .put("hours", p.number("hours") ?: JSONObject.NULL))
                done("Maintenance record added")
            }
            "delete_maintenance" -> {
                maintenance.rows.remove(ownRecord(maintenance, uid, p, "Maintenance record").getInt("id"))
                done("Maintenance record deleted")
            }
            "add_fuel_log" -> {
                val v = ownVehicle(uid, p.need("vehicle_id"))
                val mileage = p.number("mileage") ?: fail(400, "Mileage is required")
                val liters = p.number("liters")?.takeIf { it > 0 } ?: fail(400, "Liters are required")
                val price = p.number("price_per_liter") ?: 0.0
                fuelLogs.add(JSONObject().put("vehicle_id", v.getInt("id")).put("date", p.text("date").ifEmpty { today.toString() })
                    .put("mileage", mileage).put("liters", liters).put("price_per_liter", price)
                    .put("total_cost", Math.round(liters * price * 100) / 100.0).put("full_tank", if (p.flag("full_tank")) 1 else 0))
                if (mileage > (v.number("mileage") ?: 0.0)) v.put("mileage", mileage)
                done("Fuel log added")
            }
            "delete_fuel_log" -> {
                fuelLogs.rows.remove(ownRecord(fuelLogs, uid, p, "Fuel log").getInt("id"))
                done("Fuel log deleted")
            }
            "add_document" -> {
                val v = ownVehicle(uid, p.need("vehicle_id"))
                val title = p.text("title").ifEmpty { fail(400, "Title is required") }
                val end = p.text("end_date")
                documents.add(JSONObject().put("vehicle_id", v.getInt("id")).put("document_type", p.text("document_type"))
                    .put("title", title).put("start_date", p.text("start_date")).put("end_date", end).put("notes", p.text("notes")))
                if (soon(end, today)) notify(uid, "document", "Document expiring soon",
                    "$title for ${v.text("make")} ${v.text("model")} ends on $end", "vehicle/${v.getInt("id")}")
                done("Document added")
            }
            "delete_document" -> {
                documents.rows.remove(ownRecord(documents, uid, p, "Document").getInt("id"))
                done("Document deleted")
            }
            "add_utility" -> {
                val v = ownVehicle(uid, p.need("vehicle_id"))
                val type = p.text("utility_type").ifEmpty { fail(400, "Utility type is required") }
                val name = p.text("name")
                if (type == "other" && name.isEmpty()) fail(400, "Name is required for other utilities")
                val end = p.text("expiry_date")
                utilities.add(JSONObject().put("vehicle_id", v.getInt("id")).put("utility_type", type).put("name", name)
                    .put("expiry_date", end).put("notes", p.text("notes")))
                if (soon(end, today)) notify(uid, "utility", "Utility expiring soon",
                    "${name.ifEmpty { type }} for ${v.text("make")} ${v.text("model")} expires on $end", "vehicle/${v.getInt("id")}")
                done("Utility added")
            }
            "delete_utility" -> {
                utilities.rows.remove(ownRecord(utilities, uid, p, "Utility").getInt("id"))
                done("Utility deleted")
            }

            // ── Marketplace ──
            "get_listings" -> {
                val mine = p.flag("mine")
                list("listings", listings.all().filter { if (mine) it.uid() == uid else it.text("status") == "active" }
                    .sortedByDescending { it.getInt("id") }.map { listingOut(it) })
            }
            "add_listing" -> {
                val title = p.text("title").ifEmpty { fail(400, "Title is required") }
                val vehicleId = p.optInt("vehicle_id").takeIf { it > 0 }?.let { ownVehicle(uid, it).getInt("id") }
                listings.add(JSONObject().put("user_id", uid).put("vehicle_id", vehicleId ?: JSONObject.NULL).put("title", title)
                    .put("description", p.text("description")).put("price", p.number("price") ?: JSONObject.NULL)
                    .put("status", "active"))
                done("Listing published")
            }
            "delete_listing" -> {
                val l = listings.rows[p.need("id")]?.takeIf { it.uid() == uid } ?: fail(404, "Listing not found")
                listings.rows.remove(l.getInt("id"))
                done("Listing deleted")
            }
            "set_listing_status" -> {
                val l = listings.rows[p.need("id")]?.takeIf { it.uid() == uid } ?: fail(404, "Listing not found")
                val status = p.text("status").takeIf { it in setOf("active", "pending", "sold") } ?: fail(400, "Invalid status")
                l.put("status", status)
                done("Listing updated")
            }

            // ── Businesses and promotions ──
            "get_businesses" -> list("businesses", businesses.all()
                .sortedWith(compareByDescending<JSONObject> { it.optInt("is_verified") }.thenByDescending { it.getInt("id") })
                .map { businessOut(it) })
            "add_business" -> {
                val name = p.text("name").ifEmpty { fail(400, "Business name is required") }
                val b = JSONObject().put("user_id", uid).put("name", name).put("rating", 0).put("is_verified", 0)
                for (k in listOf("business_type", "description", "address", "phone", "email", "website")) b.put(k, p.text(k))
                businesses.add(b)
                done("Business added")
            }
            "get_promotions" -> list("promotions", promotions.all().filter {
                val start = date(it.text("start_date"))
                val end = date(it.text("end_date"))
                start != null && end != null && !today.isBefore(start) && !today.isAfter(end)
            }.sortedByDescending { it.getInt("id") })

            // ── Admin ──
            "admin_users" -> {
                val q = p.text("q")
                list("users", users.all().filter { it.text("name").contains(q, true) || it.text("email").contains(q, true) }.map { u ->
                    val id = u.getInt("id")
                    userOut(u).put("vehicle_count", vehicles.all().count { it.uid() == id })
                        .put("listing_count", listings.all().count { it.uid() == id })
                })
            }
            "admin_set_admin" -> {
                val u = users.rows[p.need("user_id")] ?: fail(404, "User not found")
                val makeAdmin = p.flag("make_admin")
                u.put("is_admin", if (makeAdmin) 1 else 0)
                adminDone(if (makeAdmin) "User is now an administrator" else "Administrator rights removed")
            }
            "admin_delete_user" -> {
                val id = (users.rows[p.need("user_id")] ?: fail(404, "User not found")).getInt("id")
                if (id == uid) fail(400, "You cannot delete your own account")
                deleteUser(id)
                adminDone("User deleted")
            }
            "admin_vehicles" -> list("vehicles", vehicles.all().map { v ->
                val id = v.getInt("id")
                val owner = users.rows[v.uid()]
                JSONObject(v.toString()).put("owner_name", owner?.text("name").orEmpty()).put("owner_email", owner?.text("email").orEmpty())
                    .put("maintenance_count", of(maintenance, id).size).put("fuel_log_count", of(fuelLogs, id).size)
                    .put("document_count", of(documents, id).size)
            })
            "admin_delete_vehicle" -> {
                deleteVehicle((vehicles.rows[p.need("vehicle_id")] ?: fail(404, "Vehicle not found")).getInt("id"))
                adminDone("Vehicle deleted")
            }
            "admin_listings" -> list("listings", listings.all().sortedByDescending { it.getInt("id") }.map { l ->
                listingOut(l).put("owner_name", users.rows[l.uid()]?.text("name").orEmpty())
                    .put("owner_email", users.rows[l.uid()]?.text("email").orEmpty())
            })
            "admin_set_listing_status" -> {
                val l = listings.rows[p.need("listing_id")] ?: fail(404, "Listing not found")
                l.put("status", p.text("status").takeIf { it in setOf("active", "pending", "sold") } ?: fail(400, "Invalid status"))
                adminDone("Listing status updated")
            }
            "admin_delete_listing" -> {
                listings.rows.remove(p.need("listing_id")) ?: fail(404, "Listing not found")
                adminDone("Listing deleted")
            }
            "admin_businesses" -> list("businesses", businesses.all().map { businessOut(it) })
                .put("promotions", JSONArray(promotions.all()))
            "admin_set_business_verified" -> {
                val b = businesses.rows[p.need("business_id")] ?: fail(404, "Business not found")
                b.put("is_verified", if (p.flag("is_verified")) 1 else 0)
                adminDone(if (p.flag("is_verified")) "Business verified" else "Business unverified")
            }
            "admin_delete_business" -> {
                businesses.rows.remove(p.need("business_id")) ?: fail(404, "Business not found")
                adminDone("Business deleted")
            }
            "admin_add_promotion" -> {
                val name = p.text("business_name").ifEmpty { fail(400, "Business name is required") }
                promotions.add(JSONObject().put("business_name", name).put("description", p.text("description"))
                    .put("contact_info", p.text("contact_info")).put("logo_path", "")
                    .put("start_date", today.toString()).put("end_date", today.plusDays(30).toString()))
                adminDone("Promotion added")
            }
            "admin_delete_promotion" -> {
                promotions.rows.remove(p.need("promotion_id")) ?: fail(404, "Promotion not found")
                adminDone("Promotion deleted")
            }
            else -> fail(400, "Unknown action")
        }
    }

    companion object {
        /** Runs the stub on its own: starts on the port setting and prints the base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubServer().start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("Stub backend running at http://${stub.server!!.address.address.hostAddress}:${stub.port}")
        }
    }
}
