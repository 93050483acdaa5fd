package com.jalvolix.torob.data.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class ShopDao(private val store: InMemoryStore) {

    /**
     * Sorting priority:
     *   1. isMine DESC   - own shop pinned at the top
     *   2. importLevel == 0 after every other level
     *   3. createdAt ASC - stable order within the same bucket
     * Archived shops are excluded from the main list — see `observeArchived`.
     */
    fun observeAll(): Flow<List<ShopEntity>> = store.shopsFlow.map { all ->
        all.filter { !it.isArchived }.sortedWith(
            compareByDescending<ShopEntity> { it.isMine }
                .thenBy { if (it.importLevel == 0) 1 else 0 }
                .thenBy { it.createdAt },
        )
    }

    // Archived shops only, newest first.
    fun observeArchived(): Flow<List<ShopEntity>> = store.shopsFlow.map { all ->
        all.filter { it.isArchived }.sortedByDescending { it.createdAt }
    }

    suspend fun byId(id: Long): ShopEntity? = store.shops().firstOrNull { it.id == id }

    fun observeById(id: Long): Flow<ShopEntity?> = store.shopsFlow.map { all ->
        all.firstOrNull { it.id == id }
    }

    suspend fun byExternalId(externalId: String): ShopEntity? =
        store.shops().firstOrNull { it.externalId == externalId }

    /**
     * Returns the first match in store order. setMyShop keeps at most one such shop.
     */
    suspend fun firstMineId(): Long? = store.shops().firstOrNull { it.isMine }?.id

    /**
     * Uses the same filter as allReal, so for one snapshot the count equals allReal().size.
     */
    suspend fun countReal(): Int = store.shops().count { it.importLevel >= 1 && !it.isArchived }

    /** Non-archived shops whose import level is at least 1. */
    suspend fun allReal(): List<ShopEntity> = store.shops().filter { it.importLevel >= 1 && !it.isArchived }

    suspend fun insert(shop: ShopEntity): Long {
        // Honour the unique external_id contract: if a row with the same external id
        // already exists, return its identity instead of overwriting.
        val existing = store.shops().firstOrNull { it.externalId == shop.externalId }
        // An existing row is returned unchanged, and fields of the new shop are not merged into
        // it.
        if (existing != null) return existing.id
        return store.putShop(shop).id
    }

    /** Same as [insert] but explicit for call sites that want IGNORE semantics. */
    suspend fun insertIgnore(shop: ShopEntity): Long {
        val existing = store.shops().firstOrNull { it.externalId == shop.externalId }
        if (existing != null) return existing.id
        return store.putShop(shop).id
    }

    suspend fun updateMeta(id: Long, name: String, domain: String?, city: String?, logoUrl: String?) {
        val s = store.shops().firstOrNull { it.id == id }
        // Null domain/city/logo overwrite the stored fields with null. An unknown id is a no-op.
        if (s != null) store.putShop(s.copy(displayName = name, domain = domain, city = city, logoUrl = logoUrl))
    }

    suspend fun setImportLevel(id: Long, level: Int) {
        val s = store.shops().firstOrNull { it.id == id }
        if (s != null) store.putShop(s.copy(importLevel = level))
    }

    /** Only raises the level — never lowers it. */
    suspend fun bumpImportLevel(id: Long, level: Int) {
        val s = store.shops().firstOrNull { it.id == id }
        // A stored level of 2 stays 2 when given 1, and becomes 3 when given 3.
        if (s != null) store.putShop(s.copy(importLevel = maxOf(s.importLevel, level)))
    }

    /** Stores the time of the last sync and the product total it reported. */
    suspend fun updateSyncResult(id: Long, lastSyncedAt: Long, totalProducts: Int) {
        val s = store.shops().firstOrNull { it.id == id }
        if (s != null) store.putShop(s.copy(lastSyncedAt = lastSyncedAt, totalProducts = totalProducts))
    }

    /** Hard delete — also removes the listings of this shop. */
    suspend fun delete(id: Long) {
        // These are two separate replacements: the shop row goes first, then its listings.
        store.replaceShops { list -> list.filter { it.id != id } }
        store.replaceListings { list -> list.filter { it.shopId != id } }
    }

    /** Soft-archive: keeps the row + all monitored data, but hides it from the
     * main list. Pass false to un-archive. */
    suspend fun setArchived(id: Long, archived: Boolean) {
        val s = store.shops().firstOrNull { it.id == id }
        if (s != null) store.putShop(s.copy(isArchived = archived))
    }

    fun observeArchivedCount(): Flow<Int> = store.shopsFlow.map { all ->
        all.count { it.isArchived }
    }

    // --- Dashboard analytics ---

    fun observeStats(shopId: Long): Flow<ShopStats> = store.listingsFlow.map { listings ->
        val mine = listings.filter { it.shopId == shopId }
        var r1 = 0
        var behind = 0
        var r2 = 0
        var r3 = 0
        var r4 = 0
        var r5to10 = 0
        var r10plus = 0
        var single = 0
        var unavail = 0
        var underCost = 0
        for (l in mine) {
            // Counted before the availability check, so unavailable listings contribute too.
            if (l.anyCompetitorUnderCost) underCost += 1
            // A missing seller count is treated as 0, which files the listing as single-seller.
            val sellers = l.sellersCount ?: 0
            if (!l.isAvailable) {
                unavail += 1
            } else if (sellers <= 1) {
                // Single seller: nobody to rank against.
                single += 1
            } else {
                // An available multi-seller listing with a null rank or a rank below 1 lands in no
                // bucket, so the position counts need not add up to totalProducts.
                when (l.rank) {
                    1 -> r1 += 1
                    2 -> r2 += 1
                    3 -> r3 += 1
                    4 -> r4 += 1
                    in 5..10 -> r5to10 += 1
                    else -> if ((l.rank ?: 0) > 10) r10plus += 1
                }
            }
            // Counted for every listing, outside the buckets above, so an unavailable or
            // single-seller listing with rank 4 is also "behind". A null rank counts as 0 and
            // never is.
            if ((l.rank ?: 0) > 3) behind += 1
        }
        ShopStats(
            total               = mine.size,
            rankOne             = r1,
            needsFix            = behind,
            underCost           = underCost,
            rankTwo             = r2,
            rankThree           = r3,
            rankFour            = r4,
            rank5to10           = r5to10,
            rank10plus          = r10plus,
            noCompetitor        = single,
            unavailable         = unavail,
        )
    }

    /**
     * Top competitors = sellers other than this shop that offer our products,
     * and how many of their listings are cheaper than ours.
     */
    fun observeTopCompetitors(shopId: Long): Flow<List<CompetitorAggregate>> =
        combine(store.listingsFlow, store.shopsFlow) { listings, shops ->
            val mine = listings.filter { it.shopId == shopId }.associateBy { it.productId }
            // associateBy keeps the last listing per product, so if this shop lists a product
            // twice only that listing's price is compared.
            val myProductIds = mine.keys
            listings
                .filter { it.shopId != shopId && it.isAvailable && it.productId in myProductIds }
                .groupBy { it.shopId }
                .mapNotNull { (otherShopId, theirsList) ->
                    val shop = shops.firstOrNull { it.id == otherShopId } ?: return@mapNotNull null
                    val shared = theirsList.map { it.productId }.distinct().size
                    // Counts listings, not distinct products. With two cheaper listings of one
                    // product, ahead is 2 while sharedProducts is 1.
                    val ahead = theirsList.count {
                        val mineAt = mine[it.productId]
                        // A missing price on either side never counts as cheaper.
                        it.price != null && mineAt?.price != null && it.price < mineAt.price
                    }
                    CompetitorAggregate(
                        externalId     = shop.externalId,
                        displayName    = shop.displayName,
                        city           = shop.city,
                        logoUrl        = shop.logoUrl,
                        sharedProducts = shared,
                        cheaperCount   = ahead,
                    )
                }
                .sortedByDescending { it.sharedProducts }
        }

    /**
     * For each category, list the competitors we share at least one product
     * with, ordered by category and then by product overlap.
     */
    fun observeCompetitorByCategory(shopId: Long): Flow<List<CategoryCompetitor>> =
        combine(store.listingsFlow, store.productsFlow, store.shopsFlow) { listings, products, shops ->
            val productById = products.associateBy { it.id }
            val myOfferedProductIds = listings.filter { it.shopId == shopId }.map { it.productId }.toSet()
            listings
                .filter { it.shopId != shopId && it.isAvailable && it.productId in myOfferedProductIds }
                .mapNotNull { l ->
                    val category = productById[l.productId]?.category ?: return@mapNotNull null
                    // As with a product that has no category, a listing whose seller row is
                    // missing is skipped.
                    val shop = shops.firstOrNull { it.id == l.shopId } ?: return@mapNotNull null
                    Triple(category, shop, l.productId)
                }
                .groupBy { it.first to it.second.id }
                .map { (_, rows) ->
                    val (category, shop) = rows.first().let { it.first to it.second }
                    // sharedProducts counts distinct products, so several listings of one product
                    // in a category count once. Results sort by category ascending, then by larger
                    // overlap first through the negated count.
                    CategoryCompetitor(
                        category       = category,
                        externalId     = shop.externalId,
                        displayName    = shop.displayName,
                        logoUrl        = shop.logoUrl,
                        sharedProducts = rows.map { it.third }.distinct().size,
                    )
                }
                .sortedWith(compareBy({ it.category }, { -it.sharedProducts }))
        }

    fun observeCategories(shopId: Long): Flow<List<CategoryAggregate>> =
        combine(store.listingsFlow, store.productsFlow) { listings, products ->
            val pMap = products.associateBy { it.id }
            val mine = listings.filter { it.shopId == shopId }
            // productCount counts listings, not distinct products. Listings with an unknown
            // product or no category are left out.
            val grouped = mine.mapNotNull { l ->
                val cat = pMap[l.productId]?.category ?: return@mapNotNull null
                cat to l
            }.groupBy({ it.first }, { it.second })
            grouped.map { (cat, ls) ->
                CategoryAggregate(
                    category     = cat,
                    productCount = ls.size,
                    rankOneCount = ls.count { it.rank == 1 },
                )
            }.sortedByDescending { it.productCount }
        }

    /**
     * Makes [id] the only shop marked as "mine"; an id <= 0 only clears the flag.
     */
    suspend fun setMyShop(id: Long) {
        // Clearing first keeps at most one shop marked. If id matches no row, no shop is marked
        // afterwards.
        clearMyFlag()
        if (id > 0) setMyFlag(id)
    }

    suspend fun clearMyFlag() {
        store.replaceShops { list ->
            list.map { s -> if (s.isMine) s.copy(isMine = false) else s }
        }
    }

    suspend fun setMyFlag(id: Long) {
        val s = store.shops().firstOrNull { it.id == id }
        if (s != null) store.putShop(s.copy(isMine = true))
    }
}
