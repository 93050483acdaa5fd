// Stand-in for the price site: the pages of torob.com (home, product pages that redirect to the
// shop's own site, a challenge page) and the api.torob.com v4 endpoints the app reads (shop
// details, a shop's products by page, a product's sellers), all computed from the data file
// (system property `stub.data`, default stubs/data/market.json). One server answers for every
// host; ShadowWorkerWebView maps the hosts to it through the `stub.webview.hosts` setting.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PriceSite {

    /** Answer every page and API call with the anti-bot challenge (API calls: 403 with HTML). */
    @Volatile var challenge: Boolean = System.getProperty("stub.torob.challenge").toBoolean()

    /** When set, every API call answers this status (JSON body for 5xx, text otherwise). */
    @Volatile var failStatus: Int? = System.getProperty("stub.torob.failStatus")?.toIntOrNull()

    /** When set, API calls wait until it opens before answering, like a slow network. */
    @Volatile var hold: CountDownLatch? = null

    /** Every request served, as "path?query" (e.g. "/v4/base-product/sellers/?prk=…"). */
    val log = CopyOnWriteArrayList<String>()

    private const val PAGE_SIZE = 24
    private const val API = "https://api.torob.com"
    private const val SITE = "https://torob.com"

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var market = Market()
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        val path = System.getProperty("stub.data", "stubs/data/market.json")
        market = json.decodeFromString(Market.serializer(), File(path).readText())
        log.clear()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "price-site").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = pool
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        executor = pool
        val base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("stub.webview.hosts", "torob.com,www.torob.com,api.torob.com=$base")
        return "$base/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        System.clearProperty("stub.webview.hosts")
    }

    // ─── Data file ─────────────────────────────────────────────────────────

    @Serializable
    private class Shop(
        val id: String,
        val name: String,
        val domain: String,
        val city: String = "",
        val province: String = "",
        val logo: String = "",
    )

    @Serializable
    private class Product(
        val prk: String,
        val randomKey: String,
        val name1: String,
        val name2: String = "",
        val image: String = "",
    )

    @Serializable
    private class Offer(
        val shopId: String,
        val randomKey: String,
        val price: Long,
        val available: Boolean = true,
        val url: String = "",
    )

    @Serializable
    private class Market(
        val shops: List<Shop> = emptyList(),
        val products: List<Product> = emptyList(),
        val offers: List<Offer> = emptyList(),
    )

    private fun product(key: String) = market.products.firstOrNull { it.prk == key || it.randomKey == key }

    private fun offersOf(p: Product) =
        market.offers.filter { it.randomKey == p.randomKey }.sortedWith(compareBy({ !it.available }, { it.price }))

    // ─── Dispatch ──────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        log += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")

        if (!path.startsWith("/v4/")) return page(ex, path)
        // A held call is answered as the site stood when it arrived.
        val challenged = challenge
        hold?.await()

        ex.responseHeaders.set("Access-Control-Allow-Origin", ex.requestHeaders.getFirst("Origin") ?: SITE)
        ex.responseHeaders.set("Access-Control-Allow-Credentials", "true")
        ex.responseHeaders.set("Vary", "Origin")
        val fail = failStatus
        when {
            ex.requestMethod == "OPTIONS" -> {
                ex.responseHeaders.set("Access-Control-Allow-Methods", "GET, OPTIONS")
                ex.sendResponseHeaders(204, -1)
            }
            challenged -> ex.send(403, "text/html", challengePage())
            fail != null && fail >= 500 ->
                ex.send(fail, "application/json", """{"error":"server error","status":$fail}""")
            fail != null -> ex.send(fail, "text/plain", if (fail == 429) "Too Many Requests" else "HTTP $fail")
            path == "/v4/internet-shop/details/" -> shopDetails(ex, query["id"].orEmpty())
            path == "/v4/internet-shop/base-product/list/" ->
                productList(ex, query["shop_id"].orEmpty(), (query["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0))
            path == "/v4/base-product/sellers/" -> sellers(ex, query["prk"].orEmpty())
            else -> ex.send(404, "application/json", """{"detail":"Not found."}""")
        }
    }

    // ─── Pages (torob.com) ─────────────────────────────────────────────────

    private fun page(ex: HttpExchange, path: String) {
        if (challenge) return ex.send(403, "text/html", challengePage())
        val parts = path.trim('/').split('/')
        when {
            path == "/" -> {
                ex.responseHeaders.add("Set-Cookie", "session=${UUID.randomUUID()}; Path=/")
                ex.send(200, "text/html", html("مقایسه قیمت", "<h1>مقایسه قیمت</h1>"))
            }
            parts.size >= 2 && parts[0] == "p" -> {
                val p = product(parts[1])
                val offers = p?.let { offersOf(it) }.orEmpty()
                // /p/<prk>/<shopId>/ goes to that shop's page; /p/<prk>/ to the cheapest seller's.
                val offer = if (parts.size >= 3) offers.firstOrNull { it.shopId == parts[2] } else offers.firstOrNull()
                if (p == null || offer == null) return ex.send(404, "text/html", html("صفحه پیدا نشد", ""))
                ex.responseHeaders.set("Location", offer.url.ifBlank { storeUrl(offer, p) })
                ex.sendResponseHeaders(302, -1)
            }
            else -> ex.send(404, "text/html", html("صفحه پیدا نشد", ""))
        }
    }

    private fun storeUrl(offer: Offer, p: Product): String {
        val domain = market.shops.firstOrNull { it.id == offer.shopId }?.domain ?: "shop.example"
        return "https://$domain/product/${market.products.indexOf(p) + 1}"
    }

    private fun challengePage() =
        html("Are you a robot? | ربات نیستید؟", "<p>لطفاً تأیید کنید که ربات نیستید.</p>")

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body>$body</body></html>"

    // ─── API (api.torob.com/v4) ────────────────────────────────────────────

    private fun shopDetails(ex: HttpExchange, id: String) {
        val shop = market.shops.firstOrNull { it.id == id }
            ?: return ex.send(404, "application/json", """{"detail":"Not found."}""")
        ex.send(200, "application/json", buildJsonObject {
            put("id", shop.id.toLongOrNull() ?: 0)
            put("name", shop.name)
            put("normalize_name", shop.domain.substringBefore('.'))
            put("shop_logo", shop.logo)
            put("city", shop.city)
            put("province", shop.province)
            put("domain", shop.domain)
            put("shop_type", "online")
        }.toString())
    }

    private fun productList(ex: HttpExchange, shopId: String, page: Int) {
        if (market.shops.none { it.id == shopId }) {
            return ex.send(404, "application/json", """{"detail":"Not found."}""")
        }
        val own = market.offers.filter { it.shopId == shopId }
        val items = own.drop(page * PAGE_SIZE).take(PAGE_SIZE)
        // Sponsored cards: products the shop does not sell, one on every non-empty page and one
        // more on top of the first page.
        val ownKeys = own.map { it.randomKey }.toSet()
        val ads = market.products.filter { it.randomKey !in ownKeys }.ifEmpty { market.products }
        val cards = items.mapNotNull { o -> product(o.randomKey)?.let { card(it, o.price, adv = false) } }
            .toMutableList()
        if (ads.isNotEmpty() && cards.isNotEmpty()) {
            val ad = { k: Int -> ads[(page * 2 + k) % ads.size].let { card(it, cheapest(it), adv = true) } }
            cards.add(minOf(5, cards.size), ad(0))
            if (page == 0) cards.add(0, ad(1))
        }
        fun pageUrl(n: Int) = "$API/v4/internet-shop/base-product/list/?shop_id=$shopId&page=$n"
        ex.send(200, "application/json", buildJsonObject {
            put("count", own.size)
            put("next", if ((page + 1) * PAGE_SIZE < own.size) pageUrl(page + 1) else null)
            put("previous", if (page > 0) pageUrl(page - 1) else null)
            put("results", buildJsonArray { cards.forEach { add(it) } })
        }.toString())
    }

    private fun cheapest(p: Product) = offersOf(p).firstOrNull()?.price ?: 0

    private fun card(p: Product, price: Long, adv: Boolean): JsonObject = buildJsonObject {
        put("random_key", p.randomKey)
        put("prk", p.prk)
        put("name1", p.name1)
        put("name2", p.name2)
        put("price", price)
        put("price_text", priceText(price))
        put("image_url", p.image)
        put("web_url", "$SITE/p/${p.prk}/")
        put("is_adv", adv)
    }

    private fun sellers(ex: HttpExchange, key: String) {
        val p = product(key)
        ex.send(200, "application/json", buildJsonObject {
            put("results", buildJsonArray {
                if (p != null) for (o in offersOf(p)) {
                    val shop = market.shops.firstOrNull { it.id == o.shopId } ?: continue
                    add(buildJsonObject {
                        put("shop_id", shop.id.toLongOrNull() ?: 0)
                        put("shop_name", shop.name)
                        put("shop_name2", shop.domain)
                        put("name1", p.name1)
                        put("name2", p.name2)
                        put("price", o.price)
                        put("price_text", priceText(o.price))
                        put("prk", p.prk)
                        put("availability", o.available)
                        put("page_url", "$SITE/p/${p.prk}/${shop.id}/")
                    })
                }
            })
        }.toString())
    }

    /** 19060000 → "۱۹٬۰۶۰٬۰۰۰ تومان". */
    fun priceText(price: Long): String =
        String.format(Locale.US, "%,d", price).map { c -> if (c.isDigit()) '۰' + (c - '0') else if (c == ',') '٬' else c }
            .joinToString("") + " تومان"

    private fun HttpExchange.send(status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.set("Content-Type", "$type; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}
