/*
 * Builds one own shop with four listings and a rival that shares products a and b, then checks the
 * listing DAO's rank, competition, text, category and sort filters. It also checks the under-cost
 * flag set through setCostPrice, and the shop DAO's stats, top competitor and category counts.
 * Each expected string is the first letters of the matching names in result order, so it checks
 * both membership and order.
 */
package com.jalvolix.torob.data

import com.jalvolix.torob.AppTest
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ShopEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The in-memory store's rules the shop page rests on (J14 stats/categories/competitors, J15 filters, J16 under-cost). */
class StoreRulesTest : AppTest() {
    private val shops get() = app.database.shopDao()
    private val listings get() = app.database.listingDao()

    /**
     * Upserts the canonical product by random key, adds this shop's listing under a "prk-" key,
     * then writes the snapshot's rank, seller count and lowest price; returns the listing id.
     */
    private suspend fun listing(shop: Long, rk: String, name: String, cat: String, price: Long?, avail: Boolean,
                                rank: Int?, sellers: Int?, lowest: Long?): Long {
        val pid = app.database.productDao().upsertCanonical(ProductEntity(randomKey = rk, name = name, category = cat))
        val id = listings.upsertListing(shop, pid, "prk-$rk", price, null, avail)
        listings.updateSnapshot(id, rank, sellers, lowest, false, 1_000L)
        return id
    }

    @Test
    fun statsFiltersSortAndUnderCost() = runBlocking {
        val me = shops.insert(ShopEntity(externalId = "m1", displayName = "Mine", url = "u", isMine = true))
        val rival = shops.insert(ShopEntity(externalId = "r1", displayName = "Rival", url = "u", importLevel = 0))
        val a = listing(me, "a", "Alpha phone", "mobile", 100, true, 1, 3, 90)
        listing(me, "b", "Beta", "laptop", 300, true, 1, 1, 300)
        listing(me, "c", "Gamma PHONE", "mobile", 200, false, 5, 8, 150)
        listing(me, "d", "Delta", "mobile", null, true, 12, 12, 50)
        listing(rival, "a", "Alpha phone", "mobile", 90, true, null, null, null)
        listing(rival, "b", "Beta", "laptop", 400, true, null, null, null)

        fun names(q: String? = null, cat: String? = null, sort: String = "name", under: Boolean = false,
                  comp: String = "all", rank: String = "all") = runBlocking {
            listings.observeFiltered(me, q, cat, sort, under, comp, rank).first().map { it.name.first() }.joinToString("")
        }
        // B also has rank 1 but is the only seller (sellers 1), and the asserted results put it
        // under noCompetitor rather than r1.
        assertEquals("A", names(rank = "r1"))
        assertEquals("B", names(rank = "noCompetitor"))
        assertEquals("G", names(rank = "unavailable"))
        assertEquals("D", names(rank = "r10+"))
        assertEquals("AB", names(comp = "low"))
        assertEquals("G", names(comp = "medium"))
        assertEquals("D", names(comp = "high"))
        assertEquals("AG", names(q = "phone"))
        assertEquals("ADG", names(cat = "mobile"))
        // In every asserted order the unavailable G comes last and D, which has no price, follows
        // the priced ones: price gives A 100 then B 300, and priceDesc gives B 300 then A 100.
        assertEquals("ABDG", names(sort = "price"))
        assertEquals("BADG", names(sort = "priceDesc"))
        assertEquals("ABDG", names(sort = "rank"))

        // A's lowest is 90, so a cost of 95 is flagged as under cost and a cost of exactly 90 is
        // not; the asserted check is strict.
        listings.setCostPrice(a, 95)
        assertEquals("A", names(under = true))
        var stats = shops.observeStats(me).first()
        assertEquals(listOf(4, 1, 1, 1, 1, 2, 1), with(stats) { listOf(total, rankOne, noCompetitor, unavailable, rank10plus, needsFix, underCost) })
        listings.setCostPrice(a, 90)
        assertEquals("", names(under = true))
        stats = shops.observeStats(me).first()
        assertEquals(0, stats.underCost)

        val comp = shops.observeTopCompetitors(me).first().single()
        // The rival shares a and b, so 2 shared products, and it is cheaper only on a (90 against
        // 100); on b it asks 400 against 300.
        assertEquals(listOf("r1", "2", "1"), listOf(comp.externalId, "${comp.sharedProducts}", "${comp.cheaperCount}"))
        val cats = shops.observeCategories(me).first()
        assertEquals(listOf("mobile" to 3, "laptop" to 1), cats.map { it.category to it.productCount })
        assertEquals(1, cats.first().rankOneCount)
    }
}
