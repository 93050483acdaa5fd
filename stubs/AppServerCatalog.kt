// Stand-in for the app server's shared catalog (the /catalog/... endpoints of CatalogApi): shops, products
// and listings seeded from the data file (shops with onServer=true fully imported with their offers) and
// merged with what the app uploads; views, ranks, competitors, compare, lead suggestions, my-shops and
// store-product mappings are computed from that state. Served by AppServer.
package stubs

import java.io.File
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import stubs.AppServer.HttpError
import stubs.AppServer.Req
import stubs.AppServer.Resp
import stubs.AppServer.User
import stubs.AppServer.bool
import stubs.AppServer.expect
import stubs.AppServer.long
import stubs.AppServer.noContent
import stubs.AppServer.now
import stubs.AppServer.objs
import stubs.AppServer.ok
import stubs.AppServer.str

class AppServerCatalog {

    class Shop(val externalId: String) {
        var displayName = ""
        var domain: String? = null
        var city: String? = null
        var logoUrl: String? = null
        var url = "https://torob.com/shop/$externalId/"
        var totalProducts: Int? = null
        var importLevel = 0
        var lastImportedAt = 0L
        val imported: Boolean get() = importLevel >= 3
    }

    class Product(val randomKey: String) {
        var name = ""
        var category: String? = null
        var imageUrl: String? = null
        var webUrl: String? = null
        /** Last time (epoch s) this product's sellers were fetched and uploaded; 0 = never. */
        var competitionFetchedAt = 0L
    }

    class Listing(val shopId: String, val randomKey: String) {
        var prk = ""
        var price: Long? = null
        var priceText: String? = null
        var isAvailable = true
    }

    class Mapping(
        val id: Long, val randomKey: String, val storeProductId: String,
        val editUrl: String, val title: String, val permalink: String,
    )

    val shops = LinkedHashMap<String, Shop>()
    val products = LinkedHashMap<String, Product>()
    val listings = LinkedHashMap<Pair<String, String>, Listing>()
    /** Shop id → platform of its own store; only these shops support price editing and mappings. */
    val platforms = HashMap<String, String>()
    /** Shop id → (price-site product key → mapping to the store's product). */
    val mappings = HashMap<String, LinkedHashMap<String, Mapping>>()
    val leadIds = LinkedHashMap<String, Long>()
    /** The last id given to a lead or a store-product mapping. */
    private var seq = 0L

    fun load(path: String) {
        val file = File(path)
        check(file.isFile) { "AppServer: data file not found: ${file.absolutePath} (system property stub.data)" }
        shops.clear(); products.clear(); listings.clear(); platforms.clear(); mappings.clear(); leadIds.clear()
        val root = Json.parseToJsonElement(file.readText()).jsonObject
        val seededAt = now()
        for (o in root.objs("shops")) {
            val s = shopFor(o.str("id") ?: continue)
            s.displayName = o.str("name") ?: ""
            s.domain = o.str("domain"); s.city = o.str("city"); s.logoUrl = o.str("logo")
            if (o.bool("onServer") == true) { s.importLevel = 3; s.lastImportedAt = seededAt }
            o.str("platform")?.let { platforms[s.externalId] = it }
        }
        System.getProperty("stub.wooShops", "5001").split(',').map { it.trim() }
            .filter { it in shops }.forEach { platforms.putIfAbsent(it, "woocommerce") }
        val productData = root.objs("products").associateBy { it.str("randomKey") }
        for (o in root.objs("offers")) {
            val shop = shops[o.str("shopId")] ?: continue
            if (!shop.imported) continue
            val pd = productData[o.str("randomKey")] ?: continue
            val p = products.getOrPut(pd.str("randomKey")!!) { Product(pd.str("randomKey")!!) }
            p.name = pd.str("name1") ?: ""; p.category = pd.str("category"); p.imageUrl = pd.str("image")
            p.webUrl = "https://torob.com/p/${pd.str("prk")}/"
            val l = listings.getOrPut(shop.externalId to p.randomKey) { Listing(shop.externalId, p.randomKey) }
            l.prk = pd.str("prk") ?: ""; l.price = o.long("price"); l.isAvailable = o.bool("available") ?: true
        }
        shops.values.filter { it.imported }.forEach { it.totalProducts = own(it.externalId).size }
    }

    // ── Queries over the state ──────────────────────────────────────

    private fun shopFor(id: String) = shops.getOrPut(id) { Shop(id) }
    private fun shopOr404(id: String) = shops[id] ?: throw HttpError(404, "shop_not_found", "این فروشگاه در کاتالوگ نیست.")
    fun own(shopId: String) = listings.values.filter { it.shopId == shopId }
    fun sellers(randomKey: String) = listings.values.filter { it.randomKey == randomKey }

    class Snap(val rank: Int?, val sellersCount: Int, val lowest: Long?)

    /** Rank = position of the listing's price among the product's available sellers (ties share a place). */
    fun snap(l: Listing): Snap {
        val avail = sellers(l.randomKey).filter { it.isAvailable && it.price != null }
        val rank = if (l.isAvailable && l.price != null) 1 + avail.count { it.price!! < l.price!! } else null
        return Snap(rank, avail.size, avail.minOfOrNull { it.price!! })
    }

    private fun priceText(l: Listing): String = l.priceText ?: when {
        !l.isAvailable -> "ناموجود"
        l.price == null -> ""
        else -> PriceSite.priceText(l.price!!)
    }

    private fun normDomain(raw: String) = raw.trim().lowercase().replace(Regex("^[a-z]+://"), "")
        .substringBefore('/').substringBefore('?').substringBefore(':').removePrefix("www.")

    // ── JSON shapes ─────────────────────────────────────────────────

    private fun shopView(s: Shop) = buildJsonObject {
        put("external_id", s.externalId); put("display_name", s.displayName); put("domain", s.domain)
        put("city", s.city); put("logo_url", s.logoUrl); put("url", s.url)
        put("total_products", s.totalProducts ?: own(s.externalId).size); put("import_level", s.importLevel)
        put("last_imported_at", s.lastImportedAt); put("complete", s.imported)
    }

    private fun shopRef(s: Shop) = buildJsonObject {
        put("external_id", s.externalId); put("display_name", s.displayName)
        put("logo_url", s.logoUrl); put("url", s.url)
    }

    private fun productJson(p: Product) = buildJsonObject {
        put("random_key", p.randomKey); put("name", p.name); put("category", p.category ?: "")
        put("image_url", p.imageUrl ?: ""); put("web_url", p.webUrl ?: "")
    }

    private fun fetchedAt(rk: String) = products[rk]?.competitionFetchedAt?.takeIf { it > 0 }

    private fun listingJson(l: Listing, withSnap: Boolean) = buildJsonObject {
        put("seller_external_id", l.shopId); put("product_random_key", l.randomKey); put("prk", l.prk)
        put("price", l.price); put("price_text", priceText(l)); put("is_available", l.isAvailable)
        if (withSnap) {
            val s = snap(l)
            put("rank", s.rank); put("sellers_count", s.sellersCount); put("lowest_price", s.lowest)
            put("competition_fetched_at", fetchedAt(l.randomKey))
        }
    }

    // ── Routes ──────────────────────────────────────────────────────

    fun route(r: Req): Resp? {
        val s = r.segs
        if (s.firstOrNull() != "catalog" || s.size < 2) return null
        val u = r.authed()
        return when {
            s.size == 2 && s[1] == "contribute" -> { expect(r, "POST"); contribute(r.json(), full = true) }
            s.size == 2 && s[1] == "contribute-chunk" -> { expect(r, "POST"); contribute(r.json(), full = false) }
            s.size == 3 && s[1] == "shops" -> { expect(r, "GET"); full(shopOr404(s[2])) }
            s.size == 4 && s[1] == "shops" -> {
                val shop = shopOr404(s[2])
                when (s[3]) {
                    "summary" -> { expect(r, "GET"); summary(shop) }
                    "view" -> { expect(r, "GET"); view(shop) }
                    "sync-live" -> { expect(r, "POST"); noContent }
                    "permission" -> { expect(r, "GET"); permission(u, shop) }
                    "resolve-mapping" -> { expect(r, "POST"); resolveMapping(shop, r.json()) }
                    "resolve-mappings-bulk" -> { expect(r, "POST"); resolveBulk(shop, r.json()) }
                    else -> null
                }
            }
            s.size == 2 && s[1] == "shops-by-domain" -> { expect(r, "GET"); byDomain(r.query["domain"] ?: "") }
            s.size == 4 && s[1] == "products" && s[3] == "sellers" -> { expect(r, "GET"); productSellers(s[2]) }
            s.size == 2 && s[1] == "compare" -> {
                expect(r, "GET")
                compare(shopOr404(r.query["mine"] ?: ""), shopOr404(r.query["competitor"] ?: ""))
            }
            s.size == 2 && s[1] == "lead-suggestion" -> { expect(r, "GET"); leadSuggestion(u) }
            s.size == 4 && s[1] == "lead-suggestion" && s[3] == "claim" -> { expect(r, "POST"); claimLead(u, s[2]) }
            s.size == 2 && s[1] == "my-shops" -> when (r.method) {
                "GET" -> myShops(u, r.query["archived"] == "1")
                else -> { expect(r, "POST"); trackShop(u, r.json()) }
            }
            s.size == 3 && s[1] == "my-shops" -> when (r.method) {
                "DELETE" -> {
                    u.myShops.remove(s[2]) ?: throw HttpError(404, "not_tracked", "این فروشگاه در فهرست شما نیست.")
                    noContent
                }
                else -> { expect(r, "PATCH"); updateShop(u, s[2], r.json()) }
            }
            else -> null
        }
    }

    /** Merges an upload. A full contribute is a full import: the shop's own listings become exactly those sent. */
    private fun contribute(b: JsonObject, full: Boolean): Resp {
        val shopJson = b["shop"] as? JsonObject ?: throw HttpError(400, "bad_request", "فروشگاه لازم است.")
        val id = shopJson.str("external_id")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "bad_request", "شناسهٔ فروشگاه لازم است.")
        val shop = shopFor(id)
        mergeShop(shop, shopJson)
        shopJson.str("domain")?.takeIf { it.isNotBlank() }?.let { shop.domain = it }
        shopJson.str("city")?.takeIf { it.isNotBlank() }?.let { shop.city = it }
        shopJson.long("total_products")?.let { shop.totalProducts = it.toInt() }
        for (g in b.objs("competitor_shops")) mergeShop(shopFor(g.str("external_id")?.takeIf { it.isNotBlank() } ?: continue), g)
        for (o in b.objs("products")) {
            val p = products.getOrPut(o.str("random_key")?.takeIf { it.isNotBlank() } ?: continue) { Product(o.str("random_key")!!) }
            o.str("name")?.takeIf { it.isNotBlank() }?.let { p.name = it }
            o.str("category")?.let { p.category = it }
            o.str("image_url")?.let { p.imageUrl = it }
            o.str("web_url")?.let { p.webUrl = it }
        }
        val nowS = now()
        val sentOwn = HashSet<String>()
        var count = 0
        for (o in b.objs("listings")) {
            val seller = o.str("seller_external_id")?.takeIf { it.isNotBlank() } ?: continue
            val product = products[o.str("product_random_key")] ?: continue
            shopFor(seller)
            val l = listings.getOrPut(seller to product.randomKey) { Listing(seller, product.randomKey) }
            o.str("prk")?.takeIf { it.isNotBlank() }?.let { l.prk = it }
            l.price = o.long("price"); l.priceText = o.str("price_text"); l.isAvailable = o.bool("is_available") ?: true
            val fetched = o.long("competition_fetched_at")?.let { if (it > 10_000_000_000L) it / 1000 else it }
            // An upload that carries another seller of the product means its sellers were just fetched.
            val seen = if (seller != id) nowS else fetched ?: 0L
            product.competitionFetchedAt = maxOf(product.competitionFetchedAt, seen)
            if (seller == id) sentOwn += product.randomKey
            count++
        }
        if (full) {
            listings.values.removeIf { it.shopId == id && it.randomKey !in sentOwn }
            shop.importLevel = maxOf(shop.importLevel, shopJson.long("import_level")?.toInt() ?: 0)
            shop.lastImportedAt = nowS
        }
        return ok(buildJsonObject {
            put("external_id", id); put("last_imported_at", shop.lastImportedAt)
            put("product_count", own(id).size); put("listing_count", count)
        })
    }

    private fun mergeShop(s: Shop, o: JsonObject) {
        o.str("display_name")?.takeIf { it.isNotBlank() }?.let { s.displayName = it }
        o.str("logo_url")?.takeIf { it.isNotBlank() }?.let { s.logoUrl = it }
        o.str("url")?.takeIf { it.isNotBlank() }?.let { s.url = it }
    }

    private fun summary(s: Shop) = ok(buildJsonObject {
        put("available", s.imported); put("external_id", s.externalId); put("display_name", s.displayName)
        put("last_imported_at", s.lastImportedAt); put("total_products", s.totalProducts ?: own(s.externalId).size)
        put("import_level", s.importLevel)
    })

    /** Snapshot: the shop, its products, every known seller of them and all their listings. */
    private fun full(s: Shop): Resp {
        val keys = own(s.externalId).map { it.randomKey }.toSet()
        val all = listings.values.filter { it.randomKey in keys }
        return ok(buildJsonObject {
            put("shop", shopView(s))
            put("products", JsonArray(keys.mapNotNull { products[it] }.map(::productJson)))
            put("shops", JsonArray(all.map { it.shopId }.distinct().filter { it != s.externalId }.mapNotNull { shops[it] }.map(::shopRef)))
            put("listings", JsonArray(all.map { listingJson(it, withSnap = it.shopId == s.externalId) }))
        })
    }

    private fun view(s: Shop): Resp {
        val id = s.externalId
        val mine = own(id).sortedBy { products[it.randomKey]?.name ?: "" }
        val snaps = mine.associateWith { snap(it) }
        val rows = mine.map { l ->
            val sn = snaps.getValue(l)
            JsonObject(productJson(products.getValue(l.randomKey)) + buildJsonObject {
                put("price", l.price); put("price_text", priceText(l)); put("is_available", l.isAvailable)
                put("rank", sn.rank); put("sellers_count", sn.sellersCount); put("lowest_price", sn.lowest)
                put("competition_fetched_at", fetchedAt(l.randomKey))
            })
        }
        // Buckets as the app's own ShopDao.observeStats: unavailable, single seller, then rank buckets.
        val counts = IntArray(9)
        for ((l, sn) in snaps) {
            val rank = sn.rank ?: 0
            when {
                !l.isAvailable -> counts[0]++
                sn.sellersCount <= 1 -> counts[1]++
                rank == 1 -> counts[2]++
                rank == 2 -> counts[3]++
                rank == 3 -> counts[4]++
                rank == 4 -> counts[5]++
                rank in 5..10 -> counts[6]++
                rank > 10 -> counts[7]++
            }
            if (rank > 3) counts[8]++
        }
        val byProduct = mine.associateBy { it.randomKey }
        val competitors = listings.values
            .filter { it.shopId != id && it.isAvailable && it.randomKey in byProduct }
            .groupBy { it.shopId }
            .map { (other, theirs) ->
                val shop = shops.getValue(other)
                val cheaper = theirs.count { t -> byProduct[t.randomKey]?.price?.let { m -> t.price != null && t.price!! < m } == true }
                Triple(shop, theirs.size, cheaper)
            }
            .sortedWith(compareByDescending<Triple<Shop, Int, Int>> { it.second }.thenBy { it.first.externalId })
        val categories = mine.filter { products[it.randomKey]?.category != null }
            .groupBy { products.getValue(it.randomKey).category!! }
            .map { (cat, ls) -> Triple(cat, ls.size, ls.count { snaps.getValue(it).rank == 1 }) }
            .sortedByDescending { it.second }
        return ok(buildJsonObject {
            put("shop", shopView(s))
            put("products", JsonArray(rows))
            put("stats", buildJsonObject {
                put("total", mine.size); put("unavailable", counts[0]); put("no_competitor", counts[1])
                put("rank_one", counts[2]); put("rank_two", counts[3]); put("rank_three", counts[4]); put("rank_four", counts[5])
                put("rank_5_10", counts[6]); put("rank_10_plus", counts[7]); put("needs_fix", counts[8])
            })
            put("competitors", JsonArray(competitors.map { (shop, shared, cheaper) ->
                buildJsonObject {
                    put("external_id", shop.externalId); put("display_name", shop.displayName)
                    put("city", shop.city ?: ""); put("logo_url", shop.logoUrl ?: "")
                    put("shared_products", shared); put("cheaper_count", cheaper)
                }
            }))
            put("categories", JsonArray(categories.map { (cat, n, ones) ->
                buildJsonObject { put("category", cat); put("product_count", n); put("rank_one_count", ones) }
            }))
        })
    }

    private fun productSellers(rk: String): Resp {
        val p = products[rk] ?: throw HttpError(404, "product_not_found", "این کالا در کاتالوگ نیست.")
        val list = sellers(rk).sortedWith(compareByDescending<Listing> { it.isAvailable }.thenBy { it.price ?: Long.MAX_VALUE })
        return ok(buildJsonObject {
            put("product", productJson(p))
            put("sellers", JsonArray(list.map { l ->
                val s = shops.getValue(l.shopId)
                buildJsonObject {
                    put("external_id", s.externalId); put("display_name", s.displayName)
                    put("city", s.city ?: ""); put("logo_url", s.logoUrl ?: "")
                    put("price", l.price); put("price_text", priceText(l)); put("is_available", l.isAvailable)
                }
            }))
        })
    }

    private fun compare(mine: Shop, rival: Shop): Resp {
        val my = own(mine.externalId).associateBy { it.randomKey }
        val their = own(rival.externalId).associateBy { it.randomKey }
        fun row(rk: String) = buildJsonObject {
            productJson(products.getValue(rk)).forEach { (k, v) -> put(k, v) }
            val m = my[rk]
            val t = their[rk]
            val sn = snap(m ?: t!!)
            put("my_price", m?.price); put("my_price_text", m?.let(::priceText) ?: "")
            put("lowest_price", sn.lowest); put("my_rank", m?.let { sn.rank }); put("sellers_count", sn.sellersCount)
            put("their_price", t?.price); put("their_price_text", t?.let(::priceText) ?: "")
        }
        fun rows(keys: Collection<String>) = JsonArray(keys.sortedBy { products[it]?.name ?: "" }.map(::row))
        return ok(buildJsonObject {
            put("both", rows(my.keys.filter { it in their }))
            put("only_mine", rows(my.keys.filter { it !in their }))
            put("only_theirs", rows(their.keys.filter { it !in my }))
        })
    }

    private fun byDomain(raw: String): Resp {
        val q = normDomain(raw)
        if (q.isBlank()) throw HttpError(400, "bad_request", "دامنه لازم است.")
        val matches = shops.values.filter { s -> normDomain(s.domain ?: "").let { it.isNotBlank() && it.contains(q) } }
            .sortedWith(compareByDescending<Shop> { normDomain(it.domain!!) == q }.thenBy { it.externalId })
        return ok(buildJsonObject {
            put("shops", JsonArray(matches.map { s ->
                buildJsonObject {
                    put("external_id", s.externalId); put("display_name", s.displayName); put("domain", s.domain)
                    put("city", s.city); put("logo_url", s.logoUrl); put("url", s.url); put("import_level", s.importLevel)
                }
            }))
        })
    }

    /** A shop the user neither tracks nor claimed: competitors of the user's shops first, then any known shop. */
    private fun leadSuggestion(u: User): Resp {
        val excluded = u.myShops.keys + u.claimedLeads
        val keys = listings.values.filter { it.shopId in u.myShops }.map { it.randomKey }.toSet()
        val shared = listings.values.filter { it.randomKey in keys }.groupingBy { it.shopId }.eachCount()
        val pick = shops.values.filter { it.externalId !in excluded }
            .sortedWith(compareByDescending<Shop> { shared[it.externalId] ?: 0 }.thenByDescending { it.imported }.thenBy { it.externalId })
            .firstOrNull()
        return ok(buildJsonObject {
            put("suggestion", pick?.let { s ->
                buildJsonObject {
                    put("lead_id", leadIds.getOrPut(s.externalId) { ++seq }); put("external_id", s.externalId)
                    put("display_name", s.displayName); put("domain", s.domain ?: "")
                    put("city", s.city ?: ""); put("logo_url", s.logoUrl ?: "")
                }
            } ?: JsonNull)
        })
    }

    private fun claimLead(u: User, leadId: String): Resp {
        val shopId = leadIds.entries.firstOrNull { it.value.toString() == leadId }?.key
            ?: throw HttpError(404, "lead_not_found", "این پیشنهاد یافت نشد.")
        u.claimedLeads += shopId
        return noContent
    }

    private fun myShops(u: User, withArchived: Boolean) = ok(buildJsonObject {
        put("shops", JsonArray(u.myShops.filter { withArchived || !it.value.archived }.map { (id, m) ->
            val s = shopFor(id)
            buildJsonObject {
                put("external_id", id); put("is_mine", m.isMine); put("cost_price", m.costPrice)
                put("archived", m.archived); put("added_at", m.addedAt); put("available", s.imported)
                put("display_name", s.displayName); put("domain", s.domain ?: ""); put("city", s.city ?: "")
                put("logo_url", s.logoUrl ?: ""); put("url", s.url)
                put("total_products", s.totalProducts ?: own(id).size); put("import_level", s.importLevel)
                put("last_imported_at", s.lastImportedAt)
            }
        }))
    })

    private fun setMine(u: User, id: String, mine: Boolean) {
        if (mine) u.myShops.values.forEach { it.isMine = false }
        u.myShops[id]?.isMine = mine
    }

    private fun trackShop(u: User, b: JsonObject): Resp {
        val id = b.str("external_id")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "bad_request", "شناسهٔ فروشگاه لازم است.")
        shopFor(id)
        u.myShops.getOrPut(id) { AppServer.MyShop(isMine = false) }
        setMine(u, id, b.bool("is_mine") ?: false)
        return noContent
    }

    private fun updateShop(u: User, id: String, b: JsonObject): Resp {
        val m = u.myShops[id] ?: throw HttpError(404, "not_tracked", "این فروشگاه در فهرست شما نیست.")
        b.bool("is_mine")?.let { setMine(u, id, it) }
        b.bool("archived")?.let { m.archived = it }
        b.long("cost_price")?.let { m.costPrice = it }
        if (b.bool("clear_cost") == true) m.costPrice = null
        return noContent
    }

    private fun permission(u: User, s: Shop): Resp {
        val platform = platforms[s.externalId] ?: ""
        val own = u.myShops[s.externalId]?.isMine == true
        val allowed = platform.isNotBlank() && own
        return ok(buildJsonObject {
            put("has_permission", allowed)
            put("mappings", JsonObject(mappings[s.externalId].orEmpty().mapValues { (_, m) ->
                buildJsonArray {
                    add(buildJsonObject {
                        put("id", m.id); put("torob_product_random_key", m.randomKey)
                        put("store_product_id", m.storeProductId); put("store_edit_url", m.editUrl)
                        put("store_product_title", m.title); put("status", "mapped")
                    })
                }
            }))
            put("platform", platform); put("supported", platform.isNotBlank()); put("is_own_shop", own)
            put("show_button", allowed); put("can_edit", allowed)
        })
    }

    /**
     * Maps the final product-page URL on the shop's own site to the store's product id (the `p`/`post`/
     * `product_id` query value or the last path segment, when numeric) and remembers the mapping.
     * Returns the mapping, or null with a reason.
     */
    private fun resolveOne(s: Shop, rk: String, url: String): Pair<Mapping?, String> {
        if (platforms[s.externalId].isNullOrBlank()) return null to "unsupported"
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null to "bad_url"
        val domain = normDomain(s.domain ?: "")
        if (domain.isBlank() || normDomain(uri.host ?: "") != domain) return null to "other_domain"
        val query = (uri.rawQuery ?: "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val storeId = listOf("p", "post", "product_id").firstNotNullOfOrNull { k -> query[k]?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) } }
            ?: (uri.path ?: "").trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return null to "product_not_found"
        val byKey = mappings.getOrPut(s.externalId) { LinkedHashMap() }
        val m = Mapping(
            byKey[rk]?.id ?: ++seq, rk, storeId,
            "https://$domain/wp-admin/post.php?post=$storeId&action=edit",
            products[rk]?.name ?: "", "https://${uri.host}${uri.path ?: ""}",
        )
        byKey[rk] = m
        return m to ""
    }

    private fun resolveMapping(s: Shop, b: JsonObject): Resp {
        val rk = b.str("torob_random_key")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "bad_request", "کلید کالا لازم است.")
        val url = b.str("url")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "bad_request", "آدرس صفحهٔ کالا لازم است.")
        val (m, reason) = resolveOne(s, rk, url)
        return ok(buildJsonObject {
            put("status", if (reason == "unsupported") "unsupported" else "ok")
            put("result", buildJsonObject {
                put("matched", m != null); put("store_product_id", m?.storeProductId ?: "")
                put("store_name", m?.title ?: ""); put("store_edit_url", m?.editUrl ?: "")
                put("permalink", m?.permalink ?: ""); put("mapping_id", m?.id ?: 0L)
                put("needs_sync", reason == "product_not_found")
            })
        })
    }

    private fun resolveBulk(s: Shop, b: JsonObject): Resp {
        val pairs = (b["pairs"] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }
            ?: throw HttpError(400, "bad_request", "فهرست جفت‌ها لازم است.")
        val results = pairs.map { (rk, url) -> Triple(rk, url, resolveOne(s, rk, url)) }
        val matched = results.count { it.third.first != null }
        return ok(buildJsonObject {
            put("status", if (platforms[s.externalId].isNullOrBlank()) "unsupported" else "ok")
            put("result", buildJsonObject {
                put("total", results.size); put("matched", matched); put("unmatched", results.size - matched)
                put("items", JsonArray(results.map { (rk, _, res) ->
                    buildJsonObject {
                        put("torob_random_key", rk); put("store_product_id", res.first?.storeProductId ?: "")
                        put("store_name", res.first?.title ?: ""); put("matched", res.first != null); put("reason", res.second)
                    }
                }))
            })
        })
    }

    /** Admin queue: products the server holds, those whose sellers were fetched longest ago (or never) first. */
    fun syncQueue(limit: Int): JsonArray = JsonArray(
        products.values.map { it to sellers(it.randomKey).size }.filter { it.second > 0 }
            .sortedWith(compareBy<Pair<Product, Int>> { it.first.competitionFetchedAt }.thenBy { it.first.name })
            .take(limit)
            .map { (p, n) ->
                buildJsonObject {
                    put("product_random_key", p.randomKey); put("product_name", p.name)
                    put("category", p.category ?: ""); put("image_url", p.imageUrl ?: "")
                    put("source_shop_count", n); put("oldest_fetched_at", p.competitionFetchedAt)
                }
            }
    )
}
