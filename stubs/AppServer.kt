// Stand-in for the app's own server (BuildConfig.SERVER_URL): sign-in by phone code, account, plans and
// (never completing) payment, import permits, app version, usage events and the admin sync queue.
// The /catalog/... endpoints are in AppServerCatalog.kt. State lives in memory; the catalog is seeded
// from the data file named by the system property `stub.data`.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object AppServer {

    class Subscription(
        var planCode: String,
        var expiresAt: Long,
        var startedAt: Long = now(),
        var source: String = "test",
        var label: String? = null,
    )

    class MyShop(var isMine: Boolean, val addedAt: Long = now()) {
        var archived = false
        var costPrice: Long? = null
    }

    class User(val id: Long, val phone: String, val createdAt: Long = now()) {
        var name = ""
        var subscription: Subscription? = null
        var freeImportShop = ""
        val myShops = LinkedHashMap<String, MyShop>()
        val claimedLeads = HashSet<String>()
        val isAdmin: Boolean get() = phone in admins()
        fun hasActivePlan(): Boolean = (subscription?.expiresAt ?: 0L) > now()
    }

    class Event(
        val userId: Long, val appVersion: String, val type: String,
        val shopRef: String?, val shopName: String?, val props: JsonElement?, val ts: Long,
    )

    class Payment(val authority: String, val userId: Long, val sku: String, val amount: Long, val createdAt: Long = now())

    class Req(
        val method: String, val segs: List<String>, val query: Map<String, String>,
        val body: String, val user: User?,
    ) {
        fun json(): JsonObject = Json.parseToJsonElement(body.ifBlank { "{}" }) as? JsonObject
            ?: throw HttpError(400, "bad_request", "بدنهٔ درخواست نامعتبر است.")
        fun authed(): User = user ?: throw HttpError(401, "unauthorized", "ابتدا وارد حساب شوید.")
    }

    class Resp(val status: Int, val body: String? = null, val type: String = "application/json; charset=utf-8")

    class HttpError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

    /** phone → the last code sent to it (tests read it). */
    val otpCodes = ConcurrentHashMap<String, String>()
    val otpExpiresAt = ConcurrentHashMap<String, Long>()
    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, User>()
    val events = CopyOnWriteArrayList<Event>()
    val payments = ConcurrentHashMap<String, Payment>()
    val catalog = AppServerCatalog()

    const val OTP_TTL_SEC = 120

    /** Plan prices in rial per month; six months cost five (one month free, Plans.SIXMONTH_FREE_MONTHS). */
    val monthlyPriceRial = linkedMapOf("basic" to 2_900_000L, "pro" to 4_900_000L)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val userIds = AtomicLong(1000)
    private val random = SecureRandom()
    var baseUrl = ""
        private set

    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return baseUrl }
        reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> serve(ex) }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        System.setProperty("torob.server.url", baseUrl)
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Forgets users, sessions, codes, events and payments, and reloads the catalog from the data file. */
    @Synchronized
    fun reset() {
        otpCodes.clear(); otpExpiresAt.clear(); users.clear(); tokens.clear(); events.clear(); payments.clear()
        catalog.load(System.getProperty("stub.data", "stubs/data/market.json"))
    }

    /** The user with this phone, created when new (a test may give it a subscription before it signs in). */
    fun user(phone: String): User = users.getOrPut(normalizePhone(phone) ?: phone) {
        User(userIds.incrementAndGet(), normalizePhone(phone) ?: phone)
    }

    fun now(): Long = System.currentTimeMillis() / 1000

    fun admins(): Set<String> = System.getProperty("stub.admins", "").split(',')
        .mapNotNull { normalizePhone(it.trim()) }.toSet()

    // ── HTTP plumbing ───────────────────────────────────────────────

    private fun serve(ex: HttpExchange) {
        val resp = try {
            val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(this) {
                val req = Req(ex.requestMethod.uppercase(), path, query, body, token?.let { tokens[it] })
                route(req) ?: catalog.route(req) ?: throw HttpError(404, "not_found", "مسیر یافت نشد.")
            }
        } catch (e: HttpError) {
            error(e.status, e.code, e.message)
        } catch (e: Exception) {
            error(400, "bad_request", e.message ?: "درخواست نامعتبر است.")
        }
        val bytes = resp.body?.toByteArray(Charsets.UTF_8)
        if (bytes != null) ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes != null && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    fun error(status: Int, code: String, message: String) = Resp(status, buildJsonObject {
        put("error", buildJsonObject {
            put("code", code); put("message", message); put("meta", JsonObject(emptyMap()))
        })
    }.toString())

    fun ok(body: JsonElement) = Resp(200, body.toString())
    val noContent = Resp(204)

    fun html(status: Int, title: String, text: String) = Resp(
        status,
        "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>$text</p></body></html>",
        "text/html; charset=utf-8",
    )

    fun expect(r: Req, method: String) {
        if (r.method != method) throw HttpError(405, "method_not_allowed", "روش درخواست پشتیبانی نمی‌شود.")
    }

    // ── Routes (not catalog) ────────────────────────────────────────

    private fun route(r: Req): Resp? {
        val s = r.segs
        return when {
            s == listOf("auth", "me") -> { expect(r, "GET"); ok(meJson(r.authed())) }
            s == listOf("auth", "otp", "request") -> { expect(r, "POST"); otpRequest(r) }
            s == listOf("auth", "otp", "verify") -> { expect(r, "POST"); otpVerify(r) }
            s == listOf("auth", "logout") -> {
                expect(r, "POST"); r.authed()
                tokens.entries.removeIf { it.value === r.user }
                noContent
            }
            s == listOf("import", "permit") -> { expect(r, "POST"); importPermit(r) }
            s == listOf("billing", "catalog") -> { expect(r, "GET"); r.authed(); billingCatalog(r.query["gateway"] ?: "zarinpal") }
            s == listOf("zarinpal", "initiate") -> { expect(r, "POST"); zarinpalInitiate(r) }
            s.size == 2 && s[0] == "pay" -> { expect(r, "GET"); payPage(s[1]) }
            s == listOf("app", "version") -> { expect(r, "GET"); versionCheck(r) }
            s.size == 2 && s[0] == "download" -> {
                expect(r, "GET")
                html(200, "دریافت نسخهٔ تازه", "نسخهٔ ${minVersion()} در این سرور آزمایشی فایل نصبی ندارد.")
            }
            s == listOf("events") -> { expect(r, "POST"); receiveEvents(r) }
            s == listOf("admin", "catalog", "sync-queue") -> { expect(r, "GET"); adminQueue(r) }
            else -> null
        }
    }

    private fun normalizePhone(raw: String): String? {
        val digits = raw.map { c ->
            when (c) {
                in '۰'..'۹' -> '0' + (c - '۰')
                in '٠'..'٩' -> '0' + (c - '٠')
                else -> c
            }
        }.joinToString("").filter { it.isDigit() || it == '+' }
        val m = Regex("^(?:\\+98|0098|98|0)?(9\\d{9})$").find(digits) ?: return null
        return "0" + m.groupValues[1]
    }

    private fun otpRequest(r: Req): Resp {
        val phone = normalizePhone(r.json().str("phone") ?: "")
            ?: throw HttpError(400, "invalid_phone", "شمارهٔ موبایل معتبر نیست.")
        val code = (100000 + random.nextInt(900000)).toString()
        otpCodes[phone] = code
        otpExpiresAt[phone] = now() + OTP_TTL_SEC
        println("[AppServer] sign-in code for $phone: $code")
        return ok(buildJsonObject { put("expires_in", OTP_TTL_SEC) })
    }

    private fun otpVerify(r: Req): Resp {
        val body = r.json()
        val phone = normalizePhone(body.str("phone") ?: "")
            ?: throw HttpError(400, "invalid_phone", "شمارهٔ موبایل معتبر نیست.")
        val code = (body.str("code") ?: "").trim()
        val expected = otpCodes[phone]
        if (expected == null || (otpExpiresAt[phone] ?: 0L) < now()) {
            throw HttpError(400, "code_expired", "کد منقضی شده است. دوباره درخواست کنید.")
        }
        if (code != expected) throw HttpError(400, "invalid_code", "کد واردشده درست نیست.")
        otpCodes.remove(phone); otpExpiresAt.remove(phone)
        val firstLogin = !users.containsKey(phone)
        val user = user(phone)
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user
        val me = meJson(user)
        return ok(JsonObject(me + mapOf("token" to JsonPrimitive(token), "first_login" to JsonPrimitive(firstLogin))))
    }

    fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("phone", u.phone); put("name", u.name)
        put("is_admin", u.isAdmin); put("created_at", u.createdAt)
    }

    fun subscriptionJson(u: User): JsonElement {
        val s = u.subscription ?: return JsonNull
        val left = (s.expiresAt - now()).coerceAtLeast(0)
        return buildJsonObject {
            put("user_id", u.id); put("plan_code", s.planCode); put("source", s.source)
            put("started_at", s.startedAt); put("expires_at", s.expiresAt)
            put("is_active", left > 0); put("seconds_left", left)
            s.label?.let { put("label", it) }
        }
    }

    private fun meJson(u: User) = buildJsonObject {
        put("user", userJson(u))
        put("subscription", subscriptionJson(u))
        put("free_import_shop", u.freeImportShop)
    }

    /** Plan → granted; else one free full import of one shop (again for that same shop); else refused. */
    private fun importPermit(r: Req): Resp {
        val u = r.authed()
        val body = r.json()
        val shop = body.str("external_id")?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "bad_request", "شناسهٔ فروشگاه لازم است.")
        val action = body.str("action") ?: ""
        val (granted, reason) = when {
            u.hasActivePlan() -> true to ""
            action != "import" -> false to "subscription_required"
            u.freeImportShop.isBlank() || u.freeImportShop == shop -> {
                u.freeImportShop = shop
                true to "free_import"
            }
            else -> false to "free_import_used"
        }
        return ok(buildJsonObject { put("granted", granted); put("reason", reason) })
    }

    private fun billingCatalog(gateway: String) = ok(buildJsonObject {
        put("items", buildJsonArray {
            if (gateway != "zarinpal") return@buildJsonArray
            for ((plan, monthly) in monthlyPriceRial) for (months in listOf(1, 6)) {
                val original = monthly * months
                val final = if (months == 6) monthly * 5 else original
                add(buildJsonObject {
                    put("sku", "${plan}_${months}m"); put("gateway", gateway)
                    put("original_amount", original); put("final_amount", final)
                    put("currency", "IRR"); put("has_discount", final < original)
                })
            }
        })
    })

    private fun zarinpalInitiate(r: Req): Resp {
        val u = r.authed()
        val sku = r.json().str("sku") ?: ""
        val m = Regex("^(\\w+)_(1|6)m$").find(sku)
        val monthly = m?.let { monthlyPriceRial[it.groupValues[1]] }
            ?: throw HttpError(400, "invalid_sku", "این طرح وجود ندارد.")
        val months = m.groupValues[2].toLong()
        val authority = "A" + (1..35).map { random.nextInt(10) }.joinToString("")
        payments[authority] = Payment(authority, u.id, sku, if (months == 6L) monthly * 5 else monthly)
        return ok(buildJsonObject { put("payment_url", "${baseUrl}pay/$authority"); put("authority", authority) })
    }

    /** The gateway page: it never pays, so nothing grants a plan. */
    private fun payPage(authority: String): Resp {
        val p = payments[authority] ?: return html(404, "پرداخت یافت نشد", "این شناسهٔ پرداخت معتبر نیست.")
        return html(200, "پرداخت انجام نشد", "پرداخت ${p.amount} ریال برای طرح ${p.sku} تکمیل نشد. این درگاه آزمایشی است و مبلغی دریافت نمی‌کند.")
    }

    fun minVersion(): String = System.getProperty("stub.minVersion", "0.0.0")

    private fun versionCheck(r: Req): Resp {
        val current = r.query["version"]?.takeIf { it.isNotBlank() }
        val min = minVersion()
        val force = current != null && compareVersions(current, min) < 0
        return ok(buildJsonObject {
            put("min_version", min)
            put("download_url", "${baseUrl}download/app-$min.apk")
            put("force_update", force)
            put("changelog", System.getProperty("stub.changelog") ?: "نسخهٔ $min: رفع اشکال‌ها و بهبود پایداری.")
        })
    }

    // Small readers for request JSON: a missing key or JSON null gives null (the client leaves defaults out).
    fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull
    fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull
    fun JsonObject.objs(k: String): List<JsonObject> = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun receiveEvents(r: Req): Resp {
        val u = r.authed()
        val body = r.json()
        val list = body["events"] as? JsonArray ?: throw HttpError(400, "bad_request", "فهرست رویدادها لازم است.")
        val appVersion = body.str("app_version") ?: ""
        for (e in list) {
            val o = e as? JsonObject ?: continue
            events += Event(
                u.id, appVersion, o.str("type") ?: "", o.str("shop_ref"), o.str("shop_name"),
                o["props"]?.takeIf { it !is JsonNull }, o.long("ts") ?: 0L,
            )
        }
        return ok(buildJsonObject { put("accepted", list.size) })
    }

    private fun adminQueue(r: Req): Resp {
        val u = r.authed()
        if (!u.isAdmin) throw HttpError(403, "forbidden", "این بخش فقط برای مدیران است.")
        val limit = (r.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
        return ok(buildJsonObject { put("items", catalog.syncQueue(limit)) })
    }
}
