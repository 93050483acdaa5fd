package com.jalvolix.torob.catalog

import com.jalvolix.torob.data.db.CategoryAggregate
import com.jalvolix.torob.data.db.CompareRow
import com.jalvolix.torob.data.db.CompetitorAggregate
import com.jalvolix.torob.data.db.ListingDao
import com.jalvolix.torob.data.db.ProductDao
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ProductSellerRow
import com.jalvolix.torob.data.db.ShopDao
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.data.db.ShopProductRow
import com.jalvolix.torob.data.db.ShopStats
import com.jalvolix.torob.data.db.isUnderCost

/**
 * Repository for the shared catalog.
 *
 * Holds a per-shop 60s refresh throttle so repeated screen resumes don't hammer the network.
 */
class CatalogRepository(
    private val api: CatalogApi,
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    private val listingDao: ListingDao,
) {
    /**
     * This map lives only in memory, so a new repository instance starts with no throttle.
     */
    private val lastPulledAt = HashMap<String, Long>() // externalId -> epoch ms, for UI throttling only

    /**
     * Pulls a shop's full snapshot if needed, applying the per-shop 60s throttle. When the summary is
     * unavailable the pull still happens. Returns the local shop id once stored, else null.
     */
    suspend fun fetchIfStale(externalId: String, localSyncedAtMs: Long?, preferMine: Boolean): Long? {
        val now = System.currentTimeMillis()
        // The pull time is recorded before the network call, so a failed or skipped pull still
        // blocks another attempt for 60 s. A throttled call returns null, the same as a call that
        // stored nothing.
        if (now - (lastPulledAt[externalId] ?: 0L) < 60_000L) return null
        lastPulledAt[externalId] = now
        // Decide to pull via the cheap summary; fall back to pulling if it's unknown (error).
        val summary = runCatching { api.summary(externalId) }.getOrNull()
        // lastImportedAt is in seconds, so it is scaled to ms, e.g. 1_700_000_000 becomes
        // 1_700_000_000_000. A null local sync time counts as 0, so any positive server time
        // triggers a pull.
        if (summary != null && summary.available && summary.lastImportedAt * 1000 <= (localSyncedAtMs ?: 0L)) {
            return null // we have the latest (only reachable when the summary says so)
        }
        return fetchAndStore(externalId, preferMine)
    }

    /** Freshness probe without importing any rows; null on failure. */
    suspend fun summary(externalId: String): CatalogSummaryResp? = runCatching { api.summary(externalId) }.getOrNull()

    /** Looks up shops by their domain. */
    suspend fun shopsByDomain(domain: String): Result<List<CatalogDomainMatchDto>> =
        runCatching { api.shopsByDomain(domain) }

    suspend fun leadSuggestion(): LeadSuggestionDto? = runCatching { api.leadSuggestion() }.getOrNull()
    /**
     * A failed claim is dropped silently, and the caller gets no signal.
     */
    suspend fun claimLeadSuggestion(leadId: Long) { runCatching { api.claimLeadSuggestion(leadId) } }

    // ── Server-side mirrors ────────────────────────────────────
    suspend fun shopView(externalId: String, localShopId: Long): ShopViewData? {
        val r = runCatching { api.shopView(externalId) }.getOrNull() ?: return null
        val now = System.currentTimeMillis()
        val products = r.products.map { d ->
            // Mirror each row locally so the local cost price can be joined in.
            val product = ProductEntity(
                randomKey = d.randomKey,
                name = d.name,
                category = d.category.ifBlank { null },
                imageUrl = d.imageUrl.ifBlank { null },
                webUrl = d.webUrl.ifBlank { null },
            )
            val productId = productDao.upsertCanonical(product)
            val listingId = listingDao.upsertListing(localShopId, productId, d.randomKey, d.price, d.priceText.ifBlank { null }, d.isAvailable)
            // The listing is read for its locally kept cost price, which the server response
            // doesn't carry; the under-cost flag is recomputed from it as setCostPrice does.
            val listing = listingDao.byId(listingId)
            val underCost = isUnderCost(d.lowestPrice, listing?.costPrice)
            // Timestamps below 10^10 are in seconds.
            val competitionFetchedAt = d.competitionFetchedAt?.let { raw ->
                if (raw < 10_000_000_000L) raw * 1000 else raw
            }
            // The stored snapshot falls back to now when the server gives no time, but the
            // returned row keeps the null.
            listingDao.updateSnapshot(listingId, d.rank, d.sellersCount, d.lowestPrice, underCost, competitionFetchedAt ?: now)
            ShopProductRow(
                listingId, productId,
                d.randomKey, d.name, d.category.ifBlank { null },
                d.imageUrl.ifBlank { null }, d.webUrl.ifBlank { null },
                d.price, d.priceText.ifBlank { null }, d.isAvailable,
                listing?.costPrice, d.rank, d.sellersCount,
                d.lowestPrice, underCost, competitionFetchedAt,
                now,
            )
        }
        // The server stats have no under-cost count (cost prices are local), so it is counted here.
        val stats = ShopStats(
            total = r.stats.total, rankOne = r.stats.rankOne,
            needsFix = r.stats.needsFix, underCost = products.count { it.anyCompetitorUnderCost },
            rankTwo = r.stats.rankTwo, rankThree = r.stats.rankThree, rankFour = r.stats.rankFour,
            rank5to10 = r.stats.rank5to10, rank10plus = r.stats.rank10plus,
            noCompetitor = r.stats.noCompetitor, unavailable = r.stats.unavailable,
        )
        return ShopViewData(
            stats = stats,
            products = products,
            competitors = r.competitors.map {
                CompetitorAggregate(it.externalId, it.displayName, it.city.ifBlank { null },
                    it.logoUrl.ifBlank { null }, it.sharedProducts, it.cheaperCount)
            },
            categories = r.categories.map { CategoryAggregate(it.category, it.productCount, it.rankOneCount) },
            complete = r.shop.complete,
        )
    }

    /** Who else sells one product. */
    suspend fun productSellers(randomKey: String): List<ProductSellerRow> {
        val r = runCatching { api.productSellers(randomKey) }.getOrNull() ?: return emptyList()
        // The seller matching the user's first own shop is marked as mine.
        val mineLocalId = shopDao.firstMineId()
        // With no own shop, mineExternalId is null and no seller is marked as mine.
        val mineExternalId = mineLocalId?.let { shopDao.byId(it)?.externalId }
        return r.sellers.map {
            // listingId and shopId are both the String hashCode of externalId, so they stay stable
            // for the same seller across calls. The server gives no prk per seller.
            ProductSellerRow(
                listingId = it.externalId.hashCode().toLong(), shopId = it.externalId.hashCode().toLong(),
                shopExternalId = it.externalId, shopName = it.displayName,
                shopCity = it.city.ifBlank { null }, shopLogoUrl = it.logoUrl.ifBlank { null },
                isMyShop = it.externalId == mineExternalId, prk = "",
                price = it.price, priceText = it.priceText.ifBlank { null }, isAvailable = it.isAvailable,
            )
        }
    }

    suspend fun compare(mineExternalId: String, competitorExternalId: String): CompareData? {
        val r = runCatching { api.compare(mineExternalId, competitorExternalId) }.getOrNull() ?: return null
        fun map(rows: List<CompareRowViewDto>) = rows.map {
            // The row id is the hashCode of randomKey, so it is stable across calls for the same
            // product.
            CompareRow(
                productId = it.randomKey.hashCode().toLong(), name = it.name, category = it.category.ifBlank { null },
                imageUrl = it.imageUrl.ifBlank { null }, webUrl = it.webUrl.ifBlank { null },
                myPrice = it.myPrice, myPriceText = it.myPriceText.ifBlank { null },
                lowestPrice = it.lowestPrice, myRank = it.myRank, sellersCount = it.sellersCount,
                theirPrice = it.theirPrice, theirPriceText = it.theirPriceText.ifBlank { null },
            )
        }
        return CompareData(map(r.both), map(r.onlyMine), map(r.onlyTheirs))
    }

    // ── Shop membership on the server ───────────────
    // Every call is best-effort: failures are swallowed.
    suspend fun trackShopOnServer(externalId: String, isMine: Boolean) {
        runCatching { api.trackShop(externalId, isMine) }
    }

    suspend fun setMineOnServer(externalId: String, isMine: Boolean) {
        runCatching { api.updateShop(externalId, UpdateShopReq(isMine = isMine)) }
    }

    suspend fun setArchivedOnServer(externalId: String, archived: Boolean) {
        runCatching { api.updateShop(externalId, UpdateShopReq(archived = archived)) }
    }

    suspend fun untrackOnServer(externalId: String) {
        runCatching { api.untrackShop(externalId) }
    }

    /**
     * Reconciles this device's shop memberships with the server. This:
     *  1. inserts any shop the server lists that the local cache lacks,
     *  2. copies the server's archived flag and sets mine when the server marks a shop as mine, and
     *  3. re-tracks real local shops the server does not list.
     */
    suspend fun syncMyShops(): Result<Unit> = runCatching {
        val remote = api.myShops(includeArchived = true)
        val remoteIds = remote.mapTo(HashSet()) { it.externalId }
        remote.forEach { d ->
            val local = shopDao.byExternalId(d.externalId)
            if (local == null) {
                shopDao.insertIgnore(
                    ShopEntity(
                        externalId = d.externalId,
                        displayName = d.displayName.ifBlank { "فروشگاه ${d.externalId}" },
                        domain = d.domain.ifBlank { null },
                        city = d.city.ifBlank { null }, logoUrl = d.logoUrl.ifBlank { null },
                        url = d.url.ifBlank { "https://torob.com/shop/${d.externalId}/" },
                        isMine = d.isMine, isArchived = d.archived,
                        importLevel = if (d.available) 3 else 1,
                        totalProducts = d.totalProducts,
                    )
                )
            } else {
                if (d.archived != local.isArchived) shopDao.setArchived(local.id, d.archived)
                // Mine is only ever set from the server here and is never cleared.
                if (d.isMine && !local.isMine) shopDao.setMyShop(local.id)
            }
        }
        // Push any real local shop the server doesn't list.
        shopDao.allReal().forEach { local ->
            if (local.externalId !in remoteIds) {
                // Each re-track is wrapped on its own, so one failure doesn't stop the loop or
                // fail the result. A failure in myShops or a DAO call does fail it.
                runCatching { api.trackShop(local.externalId, isMine = local.isMine) }
            }
        }
    }

    // ── The core merge ──────────────────────────────────────────
    /**
     * Fetches a shop's full catalog and upserts the shop, its seller shops, products and listings locally.
     * Returns the local root shop id, or null when nothing was stored.
     */
    suspend fun fetchAndStore(externalId: String, preferMine: Boolean): Long? {
        val r = runCatching { api.full(externalId) }.getOrNull() ?: return null
        // A complete shop gets import level 3, a partial one level 2; an empty partial response is skipped.
        if (!r.shop.complete && r.products.isEmpty()) return null
        val level = if (r.shop.complete) 3 else 2
        val now = System.currentTimeMillis()
        // Server time is in seconds, so it is scaled to ms to match lastFetchedAt and
        // lastSyncedAt.
        val snapshotTs = r.shop.lastImportedAt * 1000

        // 1) Root shop.
        val existing = shopDao.byExternalId(externalId)
        val rootShopId = if (existing == null) {
            shopDao.insert(
                ShopEntity(
                    externalId = externalId, displayName = r.shop.displayName,
                    domain = r.shop.domain,
                    city = r.shop.city, logoUrl = r.shop.logoUrl,
                    url = r.shop.url.ifBlank { "https://torob.com/shop/$externalId/" },
                    isMine = preferMine, importLevel = level,
                )
            )
        } else {
            shopDao.updateMeta(existing.id, r.shop.displayName, r.shop.domain,
                r.shop.city, r.shop.logoUrl)
            shopDao.bumpImportLevel(existing.id, level)
            // Importing a shop again always un-archives it.
            if (existing.isArchived) shopDao.setArchived(existing.id, false)
            existing.id
        }

        // 2) Resolve every shop referenced by a listing (root + sellers) to a local id.
        val shopIdByExtId = HashMap<String, Long>().apply { put(externalId, rootShopId) }
        for (ref in r.shops) {
            // The root is skipped so its mapping stays the root id set above.
            if (ref.externalId == externalId) continue
            val known = shopDao.byExternalId(ref.externalId)
            val id = known?.id ?: run {
                // Seller shops are only discovered here, not imported.
                val newId = shopDao.insertIgnore(
                    ShopEntity(externalId = ref.externalId, displayName = ref.displayName,
                        logoUrl = ref.logoUrl,
                        url = ref.url.ifBlank { "https://torob.com/shop/${ref.externalId}/" },
                        importLevel = 0)
                )
                // A non-positive id means the insert was ignored, so the existing row is looked up
                // instead. If that also finds nothing, the shop is left unmapped and its listings
                // are skipped in step 4.
                if (newId > 0) newId else shopDao.byExternalId(ref.externalId)?.id
            }
            if (id != null) shopIdByExtId[ref.externalId] = id
        }

        // 3) Canonical products.
        val productIdByRandomKey = HashMap<String, Long>()
        for (p in r.products) {
            val pid = productDao.upsertCanonical(
                ProductEntity(randomKey = p.randomKey, name = p.name,
                    category = p.category, imageUrl = p.imageUrl,
                    webUrl = p.webUrl)
            )
            // Products without a positive id are left out of the map, so their listings are
            // skipped in step 4.
            if (pid > 0) productIdByRandomKey[p.randomKey] = pid
        }

        // 4) Listings; skip any whose local copy is newer than this snapshot.
        for (l in r.listings) {
            val shopId = shopIdByExtId[l.sellerExternalId] ?: continue
            val productId = productIdByRandomKey[l.productRandomKey] ?: continue
            val existingListing = listingDao.byShopAndProduct(shopId, productId, l.prk)
            // Only a strictly newer local copy is kept. A listing fetched at exactly snapshotTs is
            // overwritten.
            if (existingListing != null && existingListing.lastFetchedAt > snapshotTs) continue
            val listingId = listingDao.upsertListing(shopId, productId, l.prk, l.price,
                l.priceText, l.isAvailable)
            // Only the root shop's listings get a rank snapshot.
            if (l.sellerExternalId == externalId && listingId > 0) {
                // The rank snapshot is stamped with the device time, not snapshotTs.
                // The under-cost flag is recomputed from the locally kept cost price.
                val underCost = isUnderCost(l.lowestPrice, existingListing?.costPrice)
                listingDao.updateSnapshot(listingId, l.rank, l.sellersCount, l.lowestPrice, underCost,
                    at = now)
            }
        }

        // 5) Mark sync result on root.
        val preservedLastSyncedAt = existing?.lastSyncedAt ?: 0L
        // The sync time never moves backward. With snapshotTs 1_700_000_000_000 and a preserved
        // 1_699_000_000_000, the first wins. When both are 0, now is used.
        val displayLastSyncedAt = maxOf(snapshotTs, preservedLastSyncedAt).takeIf { it > 0L } ?: now
        // totalProducts counts the products in the response, not the listings stored.
        shopDao.updateSyncResult(rootShopId, lastSyncedAt = displayLastSyncedAt, totalProducts = r.products.size)
        return rootShopId
    }
}
