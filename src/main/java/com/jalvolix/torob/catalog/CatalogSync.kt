/*
 * Builds catalog uploads from local Room data and sends them to the remote catalog API. Both paths
 * read the shop, its own catalog rows and its competitor rows, then map them into product, listing
 * and competitor-shop DTOs under one shop header in a single request. The crawl path runs on the
 * instance's own background scope and sends the whole shop through pushCatalog. The single-product
 * path suspends in the caller and sends only that product's rows through pushCatalogChunk. Both
 * check for a saved token before reading the database.
 */
package com.jalvolix.torob.catalog

import android.util.Log
import com.jalvolix.torob.account.store.AccountStore
import com.jalvolix.torob.data.db.CatalogDao
import com.jalvolix.torob.data.db.CatalogOwnRow
import com.jalvolix.torob.data.db.ListingDao
import com.jalvolix.torob.data.db.ProductDao
import com.jalvolix.torob.data.db.ShopDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Uploads a shop's catalog (products, own listings, competitor listings and competitor shops).
 *
 * Off unless an account token is saved. After a crawl of a shop at level 3 or higher,
 * [pushAfterCrawl] uploads in the background; failures are logged and swallowed.
 */
class CatalogSync(
    private val accountStore: AccountStore,
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    private val listingDao: ListingDao,
    private val catalogDao: CatalogDao,
    private val api: CatalogApi,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later pushes can still
     * start; Dispatchers.IO suits the DAO and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire-and-forget after a crawl completes for [shopId]. No-op unless a token is saved. */
    fun pushAfterCrawl(shopId: Long) {
        // The token is checked on the caller's thread before launching, so no coroutine starts
        // when signed out; push does not check the token again.
        if (accountStore.tokenSnapshot() == null) return
        scope.launch {
            try {
                push(shopId)
            } catch (t: Throwable) {
                // Logging here keeps upload errors from reaching the scope's parent, so the caller
                // never sees them.
                Log.w(TAG, "catalog push failed for shop $shopId", t)
            }
        }
    }

    private suspend fun push(shopId: Long) {
        // An unknown shop ends the push silently, with no log line.
        val shop = shopDao.byId(shopId) ?: return
        if (shop.importLevel < 3) return // only catalog L3+ shops

        val own = catalogDao.ownRows(shopId)
        // With no own rows nothing is sent, even if competitor rows exist; that is why competitors
        // are read only after this check.
        if (own.isEmpty()) return
        val competitors = catalogDao.competitorRows(shopId)

        // Several own rows can share a randomKey, so products are deduplicated and the first row's
        // name, category and URLs win; for example, three rows with two distinct keys yield two
        // products.
        val products = own.distinctBy { it.randomKey }.map {
            CatalogProductDto(it.randomKey, it.name, it.category, it.imageUrl, it.webUrl)
        }
        // Own listings carry the full seller/competition context (rank, competitors count,
        // lowest price, fetch time); competitor-product listings carry just who + what they charge.
        val listings =
            own.map {
                // Listings are not deduplicated: each own row becomes one listing, with this
                // shop's externalId as the seller.
                CatalogListingDto(
                    shop.externalId,
                    it.randomKey,
                    it.prk,
                    it.price,
                    it.priceText,
                    it.isAvailable,
                    it.rank,
                    it.sellersCount,
                    it.lowestPrice,
                    it.competitionFetchedAt
                )
            } +
                competitors.map {
                    // The rank and competition arguments are left out, so those fields take
                    // CatalogListingDto's defaults.
                    CatalogListingDto(
                        it.sellerExternalId,
                        it.productRandomKey,
                        it.prk,
                        it.price,
                        it.priceText,
                        it.isAvailable
                    )
                }
        // Each distinct seller becomes one competitor shop, using its first row's name, logo and
        // URL; five competitor rows from two sellers give five listings but two ghosts.
        val ghosts =
            competitors.distinctBy { it.sellerExternalId }.map {
                CatalogGhostDto(it.sellerExternalId, it.sellerName, it.sellerLogo, it.sellerUrl)
            }

        // importLevel is sent as 3 whatever the stored level is, so a level-4 shop is reported as
        // 3.
        val req =
            CatalogPushReq(
                shop =
                    CatalogShopDto(
                        externalId = shop.externalId,
                        displayName = shop.displayName,
                        domain = shop.domain,
                        city = shop.city,
                        logoUrl = shop.logoUrl,
                        url = shop.url,
                        totalProducts = shop.totalProducts,
                        importLevel = 3
                    ),
                products = products,
                listings = listings,
                competitorShops = ghosts,
            )
        // Exceptions from the API propagate to the catch in pushAfterCrawl.
        val res = api.pushCatalog(req)
        Log.i(TAG, "pushed shop ${shop.externalId}: ${res.productCount} products, ${res.listingCount} listings")
    }

    /**
     * Uploads a single product of [shopId] right away as a catalog chunk.
     *
     * Uses the product's rows from the shop's own catalog when present; otherwise
     * synthesizes a single-listing row from the product and its listing. Returns true
     * only if the push happened; failures are logged and reported as false.
     */
    suspend fun pushProductChunk(shopId: Long, productId: Long): Boolean {
        // Unlike pushAfterCrawl, a missing token is logged and reported to the caller as false.
        if (accountStore.tokenSnapshot() == null) {
            Log.w(TAG, "live product push skipped: token is null")
            return false
        }
        // The `return false` statements inside this lambda are non-local returns, so they exit the
        // function directly and bypass getOrElse.
        return runCatching {
            val shop = shopDao.byId(shopId)
            if (shop == null) {
                Log.w(TAG, "live product push skipped: shop $shopId not found in Room")
                return false
            }

            // Prefer the product's rows from this shop's own catalog.
            val allOwn = catalogDao.ownRows(shopId).filter { it.productId == productId }
            // The synthesized flag only feeds the success log line.
            val (own, synthesized) = if (allOwn.isNotEmpty()) {
                allOwn to false
            } else {
                val product = productDao.byId(productId)
                if (product == null) {
                    Log.w(TAG, "live product push skipped: product $productId not found in local db")
                    return false
                }
                // The first sync entry for this product is used to load its full listing row; if
                // there is none, listing stays null and the fallback values below apply.
                val listing = listingDao.listForSync(shopId)
                    .firstOrNull { it.productId == productId }
                    ?.let { listingDao.byId(it.listingId) }
                // Fallback row: prk falls back to the product's randomKey, isAvailable defaults to
                // true, and price and competition fields stay null.
                listOf(
                    CatalogOwnRow(
                        productId = product.id,
                        randomKey = product.randomKey,
                        name = product.name,
                        category = product.category,
                        imageUrl = product.imageUrl,
                        webUrl = product.webUrl,
                        prk = listing?.prk ?: product.randomKey,
                        price = listing?.price,
                        priceText = listing?.priceText,
                        isAvailable = listing?.isAvailable ?: true,
                        rank = listing?.rank,
                        sellersCount = listing?.sellersCount,
                        lowestPrice = listing?.lowestPrice,
                        competitionFetchedAt = listing?.competitionFetchedAt,
                    )
                ) to true
            }

            // Competitor rows are included whether the own row is real or synthesized, so a
            // synthetic push can still carry other sellers' listings.
            val competitors =
                catalogDao.competitorRows(shopId).filter { it.productId == productId }

            // In the synthesized case this yields exactly one product and, with no competitors,
            // exactly one listing.
            val products = own.distinctBy { it.randomKey }.map {
                CatalogProductDto(it.randomKey, it.name, it.category, it.imageUrl, it.webUrl)
            }
            val listings =
                own.map {
                    CatalogListingDto(
                        shop.externalId,
                        it.randomKey,
                        it.prk,
                        it.price,
                        it.priceText,
                        it.isAvailable,
                        it.rank,
                        it.sellersCount,
                        it.lowestPrice,
                        it.competitionFetchedAt
                    )
                } +
                    competitors.map {
                        CatalogListingDto(
                            it.sellerExternalId,
                            it.productRandomKey,
                            it.prk,
                            it.price,
                            it.priceText,
                            it.isAvailable
                        )
                    }
            val ghosts =
                competitors.distinctBy { it.sellerExternalId }.map {
                    CatalogGhostDto(it.sellerExternalId, it.sellerName, it.sellerLogo, it.sellerUrl)
                }

            // importLevel is fixed at 3 here too, even though this path never checks the shop's
            // level.
            val req =
                CatalogPushReq(
                    shop =
                        CatalogShopDto(
                            externalId = shop.externalId,
                            displayName = shop.displayName,
                            domain = shop.domain,
                            city = shop.city,
                            logoUrl = shop.logoUrl,
                            url = shop.url,
                            totalProducts = shop.totalProducts,
                            importLevel = 3
                        ),
                    products = products,
                    listings = listings,
                    competitorShops = ghosts,
                )
            // The chunk endpoint's response is not used; reaching the next line without an
            // exception counts as success.
            api.pushCatalogChunk(req)
            Log.d(TAG, "live product push succeeded: product $productId (synthetic=$synthesized, competitors=${competitors.size})")
            true
        }.getOrElse {
            Log.w(TAG, "live product push failed for shop $shopId, product $productId", it)
            false
        }
    }

    companion object {
        private const val TAG = "CatalogSync"
    }
}
