/*
 * Serves listing queries over InMemoryStore. Each listing is joined to its product, or to its shop
 * for the sellers view, and results come back either as Flows that recompute when the store's
 * flows emit or as one-off suspend snapshots. Writes go through putListing or replaceListings.
 * Rows are matched on the key (shopId, productId, prk) through byShopAndProduct, so upserts keep
 * existing ids. Offer fields, the competition snapshot and costPrice are each changed by their own
 * method, which copies the current row and leaves the other groups as they are. Joined results
 * drop any listing whose product is missing.
 */
package com.jalvolix.torob.data.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class ListingDao(private val store: InMemoryStore) {
    /**
     * Fills ShopProductRow by position, so the argument order must match that constructor exactly.
     */
    private fun toRow(l: ListingEntity, p: ProductEntity) = ShopProductRow(
        l.id, l.productId, p.randomKey, p.name,
        p.category, p.imageUrl, p.webUrl,
        l.price, l.priceText, l.isAvailable,
        l.costPrice, l.rank, l.sellersCount,
        l.lowestPrice, l.anyCompetitorUnderCost,
        l.competitionFetchedAt, l.lastFetchedAt,
    )

    /**
     * A blank or null q, a null category and any bucket string not listed in the matchers each
     * turn off that filter.
     */
    fun observeFiltered(
        shopId: Long, q: String?, category: String?, sortKey: String,
        underCostOnly: Boolean, competitorBucket: String, rankBucket: String,
    ): Flow<List<ShopProductRow>> {
        // combine emits only after both flows have emitted once, then again on every later
        // emission of either, rerunning the whole filter and sort.
        return combine(store.listingsFlow, store.productsFlow) { listings, products ->
        val byId = products.associateBy { it.id }
        // Listings whose productId has no product are dropped by mapNotNull before any filter
        // runs.
        listings.asSequence()
            .filter { it.shopId == shopId }
            .mapNotNull { l -> byId[l.productId]?.let { p -> toRow(l, p) } }
            .filter { r ->
                (q.isNullOrBlank() || r.name.contains(q, ignoreCase = true)) &&
                    (category == null || r.category == category) &&
                    (!underCostOnly || r.anyCompetitorUnderCost) &&
                    matchesCompetitorBucket(r, competitorBucket) &&
                    matchesRankBucket(r, rankBucket)
            }
            .sortedWith(rowComparator(sortKey))
            .toList()
        }
    }

    // دستهٔ تعداد فروشندگان؛ دستهٔ ناشناخته یعنی «همه».
    private fun matchesCompetitorBucket(r: ShopProductRow, b: String): Boolean {
        val c = r.sellersCount ?: 0 // unknown→۰
        // Worked values: 5 sellers is "low", 6 is "medium", 21 is "veryHigh", and a null count
        // lands in "none".
        return when (b) { "none" -> c == 0; "low" -> c in 1..5; "medium" -> c in 6..10
            "high" -> c in 11..20; "veryHigh" -> c >= 21; else -> true }
    }

    // دستهٔ رتبه؛ دسته‌های r1..r4، r5_10 و r10+ فقط ردیف‌های موجود با بیش از یک فروشنده را می‌گیرند.
    private fun matchesRankBucket(r: ShopProductRow, b: String): Boolean {
        // The r1_5 to r50+ and worse3 buckets ignore availability and seller count, so they
        // overlap the competing buckets. For example, an available row with 3 sellers and rank 7
        // matches r5_10, r6_10 and worse3.
        val rk = r.rank
        val c = r.sellersCount ?: 0
        // A null sellersCount counts as 0, so such a row is never competing and never
        // "noCompetitor".
        val competing = r.isAvailable && c > 1
        return when (b) {
            "r1" -> competing && rk == 1; "r2" -> competing && rk == 2
            "r3" -> competing && rk == 3; "r4" -> competing && rk == 4
            "r5_10" -> competing && rk != null && rk in 5..10
            "r10+" -> competing && rk != null && rk > 10
            "noCompetitor" -> r.isAvailable && c == 1
            "unavailable" -> !r.isAvailable
            "unranked" -> rk == null
            "r1_5" -> rk != null && rk in 1..5
            "r6_10" -> rk != null && rk in 6..10
            "r11_20" -> rk != null && rk in 11..20
            "r21_50" -> rk != null && rk in 21..50
            "r50+" -> rk != null && rk > 50
            "worse3" -> rk != null && rk > 3
            else -> true
        }
    }

    private fun rowComparator(sortKey: String): Comparator<ShopProductRow> {
        // ناموجودها ته لیست.
        val base = compareByDescending<ShopProductRow> { it.isAvailable }
        // nullsLast also wraps reverseOrder, so "priceDesc" still puts null prices at the end
        // rather than first.
        val primary: Comparator<ShopProductRow> = when (sortKey) {
            "rank" -> compareBy<ShopProductRow, Int?>(nullsLast(naturalOrder())) { it.rank }
            "price" -> compareBy<ShopProductRow, Long?>(nullsLast(naturalOrder())) { it.price }
            "priceDesc" -> compareBy<ShopProductRow, Long?>(nullsLast(reverseOrder())) { it.price }
            "updatedDesc" -> compareByDescending { it.competitionFetchedAt ?: it.lastFetchedAt }
            "updatedAsc" -> compareBy { it.competitionFetchedAt ?: it.lastFetchedAt }
            else -> compareBy { it.name }
        }
        // The availability split always comes first, and the name tiebreak keeps equal primary
        // keys in a stable, predictable order.
        return base.then(primary).thenBy { it.name }
    }

    // لیستینگ‌های یک فروشگاه برای همگام‌سازی: اول آن‌هایی که sellersCount ندارند،
    // بعد قدیمی‌ترین lastFetchedAt، و در تساوی بر اساس id.
    suspend fun listForSync(shopId: Long): List<ListingSyncRow> {
        // A one-off snapshot, not a Flow; it reads products and listings separately at call time.
        val productsById = store.products().associateBy { it.id }
        return store.listings().asSequence()
            .filter { it.shopId == shopId }
            .sortedWith(compareByDescending<ListingEntity> { it.sellersCount == null }
                .thenBy { it.lastFetchedAt }
                .thenBy { it.id })
            .mapNotNull { l -> productsById[l.productId]?.let { p -> ListingSyncRow(l.id, l.productId, p.randomKey, l.prk, l.costPrice) } }.toList()
    }

    // زیرمجموعهٔ همگام‌سازی: فقط ردیف‌هایی که listing id آن‌ها در listingIds است.
    suspend fun listForSyncSubset(shopId: Long, listingIds: List<Long>): List<ListingSyncRow> {
        // The result keeps listForSync's order, not the order of listingIds; unknown ids are
        // ignored and duplicate ids yield one row.
        val idSet = listingIds.toSet()
        return listForSync(shopId).filter { row -> idSet.contains(row.listingId) }
    }

    /**
     * Counts listings even when their product is missing, so it can exceed the size of
     * listForSync's result.
     */
    suspend fun countForShop(shopId: Long): Int =
        store.listings().count { it.shopId == shopId }

    // رتبه‌های یکتای یک فروشگاه، مرتب‌شده.
    fun observeUniqueRanks(shopId: Long): Flow<List<Int>> =
        store.listingsFlow.map { it.filter { l -> l.shopId == shopId }.mapNotNull { l -> l.rank }.distinct().sorted() }

    /**
     * Only ranked rows count, so the fetch-time bounds ignore unranked listings too.
     */
    fun observeShopListingStats(shopId: Long): Flow<ShopListingStats> =
        store.listingsFlow.map { all ->
            val rows = all.filter { it.shopId == shopId && it.rank != null }
            // With no ranked rows, all four stats are null instead of min or max throwing on an
            // empty list.
            if (rows.isEmpty()) ShopListingStats(null, null, null, null)
            else ShopListingStats(rows.mapNotNull { it.rank }.min(), rows.mapNotNull { it.rank }.max(),
                rows.minOf { it.lastFetchedAt }, rows.maxOf { it.lastFetchedAt })
        }

    // همهٔ فروشگاه‌هایی که یک محصول را دارند (خود شما + رقبا)، با نام و اطلاعات فروشگاه.
    fun observeSellersForProduct(productId: Long): Flow<List<ProductSellerRow>> =
        combine(store.listingsFlow, store.shopsFlow) { listings, shops ->
        listings.filter { it.productId == productId }
            .mapNotNull { l ->
                val sh = shops.firstOrNull { it.id == l.shopId } ?: return@mapNotNull null
                // A listing whose shop is absent is skipped. The result lists available sellers
                // first, then orders by price ascending with null prices last.
                ProductSellerRow(
                    l.id, l.shopId, sh.externalId,
                    sh.displayName, sh.city, sh.logoUrl,
                    sh.isMine, l.prk,
                    l.price, l.priceText, l.isAvailable,
                )
            }
            .sortedWith(compareByDescending<ProductSellerRow> { it.isAvailable }
                .then(compareBy<ProductSellerRow, Long?>(nullsLast(naturalOrder())) { it.price }))
        }

    /**
     * Linear scan; returns the first row with this id, or null.
     */
    suspend fun byId(id: Long): ListingEntity? = store.listings().firstOrNull { it.id == id }

    fun observeById(id: Long): Flow<ListingEntity?> =
        store.listingsFlow.map { all -> all.firstOrNull { it.id == id } }

    /**
     * prk must match exactly as a string along with both ids.
     */
    suspend fun byShopAndProduct(shopId: Long, productId: Long, prk: String): ListingEntity? =
        store.listings().firstOrNull { it.shopId == shopId && it.productId == productId && it.prk == prk }

    // اگر ردیفی با همان (shop, product, prk) هست id آن را برگردان، وگرنه درج کن.
    suspend fun insertIgnore(listing: ListingEntity): Long {
        // When a match exists, the incoming listing's fields are discarded and the stored row is
        // left untouched.
        byShopAndProduct(listing.shopId, listing.productId, listing.prk)?.let { return it.id }
        // Returns the id of the entity that putListing hands back.
        return store.putListing(listing).id
    }

    // upsert یک پیشنهاد فروشگاه: اگر (shop, product, prk) هست قیمت را به‌روز کن، وگرنه بساز.
    suspend fun upsertListing(shopId: Long, productId: Long, prk: String, price: Long?, priceText: String?, isAvailable: Boolean): Long {
        val existing = byShopAndProduct(shopId, productId, prk)
        // One timestamp is reused so the new row's updatedAt and the updated row's updatedAt and
        // lastFetchedAt agree.
        val now = System.currentTimeMillis()
        if (existing == null) {
            return store.putListing(
                ListingEntity(
                    shopId = shopId, productId = productId, prk = prk, price = price,
                    priceText = priceText, isAvailable = isAvailable, updatedAt = now,
                ),
            ).id
        }
        // updateOffer looks the row up again by id before copying it.
        updateOffer(existing.id, prk, price, priceText, isAvailable, now)
        return existing.id
    }

    // تازه‌سازی پیشنهاد فروشگاه بدون دست‌زدن به snapshot رقابتی و costPrice ردیف.
    suspend fun updateOffer(id: Long, prk: String, price: Long?, priceText: String?, isAvailable: Boolean, at: Long) {
        // A missing id makes this a silent no-op.
        val cur = store.listings().firstOrNull { it.id == id } ?: return
        // prk is overwritten too, so a caller can change the row's key through this method.
        store.putListing(
            cur.copy(
                prk = prk,
                price = price,
                priceText = priceText,
                isAvailable = isAvailable,
                updatedAt = at,
                lastFetchedAt = at,
            ),
        )
    }

    // snapshot رقابتی؛ پیشنهاد و costPrice دست‌نخورده می‌مانند.
    suspend fun updateSnapshot(id: Long, rank: Int?, sellersCount: Int?, lowestPrice: Long?, underCost: Boolean, at: Long) {
        // Missing ids are ignored. underCost is stored as given and is not recomputed from
        // costPrice here.
        val cur = store.listings().firstOrNull { it.id == id } ?: return
        store.putListing(
            cur.copy(
                rank = rank,
                sellersCount = sellersCount,
                lowestPrice = lowestPrice,
                anyCompetitorUnderCost = underCost,
                competitionFetchedAt = at,
                lastFetchedAt = at,
            ),
        )
    }

    suspend fun setCostPrice(id: Long, cost: Long?) {
        val cur = store.listings().firstOrNull { it.id == id } ?: return
        // The flag is recomputed from the stored lowestPrice and the new cost, so it stays in step
        // with costPrice.
        val under = isUnderCost(cur.lowestPrice, cost)
        store.putListing(cur.copy(costPrice = cost, anyCompetitorUnderCost = under))
    }

    // لیستینگ‌های این محصول که فروشگاهشان در activeShopIds نیست حذف می‌شوند.
    suspend fun deleteCompetitorsNotIn(productId: Long, activeShopIds: Set<Long>) {
        // Listings of other products are untouched. Rows of any shop missing from activeShopIds,
        // the caller's own included, are removed.
        store.replaceListings { cur -> cur.filterNot { it.productId == productId && it.shopId !in activeShopIds } }
    }

    // اگر ردیفی با همان (shop, product, prk) هست، id آن حفظ می‌شود.
    suspend fun insertAll(listings: List<ListingEntity>) {
        // Each lookup sees earlier writes from this same loop, so two items with the same key end
        // with the later one stored under one id.
        listings.forEach { item ->
            val existing = byShopAndProduct(item.shopId, item.productId, item.prk)
            store.putListing(if (existing != null) item.copy(id = existing.id) else item)
        }
    }

    // حذف همهٔ ردیف‌های یک فروشگاه.
    suspend fun deleteByShop(shopId: Long) {
        store.replaceListings { cur -> cur.filterNot { it.shopId == shopId } }
    }

    /**
     * Rank, seller count and lowestPrice come from the caller's own listing; only the competitor's
     * price and text are passed in.
     */
    private fun myRow(my: ListingEntity, p: ProductEntity, theirPrice: Long?, theirText: String?) = CompareRow(
        my.productId, p.name, p.category,
        p.imageUrl, p.webUrl,
        my.price, my.priceText, my.lowestPrice,
        my.rank, my.sellersCount,
        theirPrice, theirText,
    )

    // محصولاتی که هم شما و هم رقیب (موجود) دارید؛ بیشترین اختلاف قیمت شما با رقیب اول.
    fun observeCompare(myShopId: Long, competitorShopId: Long): Flow<List<CompareRow>> =
        combine(store.listingsFlow, store.productsFlow) { listings, products ->
            val byId = products.associateBy { it.id }
            // If the competitor has several available listings for one product, associateBy keeps
            // the last one.
            val theirs = listings.filter { it.shopId == competitorShopId && it.isAvailable }
                .associateBy { it.productId }
            // Each of my listings for a shared product yields its own row, so differing prk values
            // can repeat a product.
            listings.filter { it.shopId == myShopId }
                .mapNotNull { my ->
                    val their = theirs[my.productId] ?: return@mapNotNull null
                    val p = byId[my.productId] ?: return@mapNotNull null
                    myRow(my, p, their.price, their.priceText)
                }
                .sortedWith(compareByDescending<CompareRow> {
                    val m = it.myPrice; val t = it.theirPrice
                    // The sort orders by my price minus theirs, largest gap first. For example, my
                    // 120 against their 100 gives 20 and sorts ahead of an equal price. A missing
                    // price counts as 0, so such a row falls between overpriced and underpriced
                    // ones.
                    if (m != null && t != null) m - t else 0L
                }.thenBy { it.name })
        }

    // محصولات شما که رقیب (موجود) ندارد.
    fun observeCompareOnlyMine(myShopId: Long, competitorShopId: Long): Flow<List<CompareRow>> =
        combine(store.listingsFlow, store.productsFlow) { listings, products ->
            val byId = products.associateBy { it.id }
            // Only available competitor listings count, so a product the competitor lists as
            // unavailable still shows up here as mine only.
            val activeTheirProductIds = listings.filter { it.shopId == competitorShopId && it.isAvailable }
                .map { it.productId }.toSet()
            listings.filter { it.shopId == myShopId && it.productId !in activeTheirProductIds }
                .mapNotNull { my -> byId[my.productId]?.let { p -> myRow(my, p, null, null) } }
                .sortedBy { it.name }
        }

    // محصولات موجود رقیب که شما ندارید.
    fun observeCompareOnlyTheirs(myShopId: Long, competitorShopId: Long): Flow<List<CompareRow>> =
        combine(store.listingsFlow, store.productsFlow) { listings, products ->
            val byId = products.associateBy { it.id }
            // My listings count whatever their availability, so an unavailable listing of mine
            // still hides the product from this list.
            val myProductIds = listings.filter { it.shopId == myShopId }.map { it.productId }.toSet()
            listings.filter { it.shopId == competitorShopId && it.isAvailable && it.productId !in myProductIds }
                .mapNotNull { their ->
                    byId[their.productId]?.let { product ->
                        CompareRow(
                            their.productId, product.name, product.category,
                            product.imageUrl, product.webUrl,
                            null, null, their.lowestPrice, null,
                            their.sellersCount, their.price, their.priceText,
                        )
                    }
                }
                .sortedBy { it.name }
        }

}
