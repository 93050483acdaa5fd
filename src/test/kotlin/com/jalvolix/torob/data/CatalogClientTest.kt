package com.jalvolix.torob.data

import android.os.Looper
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.catalog.StoreLinkResolver.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** The app-server catalog client against the stand-in (J09 push, J10 fetch, J17 store link, J20/J21 rows). */
class CatalogClientTest : AppTest() {
    @Before
    fun signIn() {
        val token = "data-test-token"
        AppServer.tokens[token] = AppServer.user("09120000077")
        app.accountStore.setCachedToken(token)
    }

    @Test
    fun fetchStoresSnapshotAndPushesChunks() = runBlocking {
        val repo = app.catalogRepository
        val db = app.database
        // J10: a shop the server lacks stores nothing.
        assertNull(repo.fetchAndStore("999999", false))
        val id = repo.fetchAndStore("5001", true)!!
        val shop = db.shopDao().byId(id)!!
        assertEquals(3, shop.importLevel)
        val own = AppServer.catalog.own("5001")
        assertEquals(own.size, shop.totalProducts)
        assertEquals(own.size, db.listingDao().countForShop(id))
        // Sellers met only in the snapshot are discovered, not imported.
        val others = db.shopDao().allReal().map { it.externalId }
        assertEquals(listOf("5001"), others)
        val rk = own.first().randomKey
        val product = db.productDao().byRandomKey(rk)!!
        val row = db.listingDao().byShopAndProduct(id, product.id, own.first().prk)!!
        assertTrue(row.rank != null && row.sellersCount != null)

        // J21: the server's sellers, with this shop marked as mine.
        val sellers = repo.productSellers(rk)
        assertEquals(AppServer.catalog.sellers(rk).size, sellers.size)
        assertTrue(sellers.single { it.isMyShop }.shopExternalId == "5001")

        // J09: a chunk push lands on the server; a refused one reports false.
        AppServer.catalog.listings.remove("5001" to rk)
        assertTrue(app.catalogSync.pushProductChunk(id, product.id))
        assertTrue(AppServer.catalog.listings.containsKey("5001" to rk))
        app.accountStore.setCachedToken("refused-token")
        assertFalse(app.catalogSync.pushProductChunk(id, product.id))
    }

    @Test
    fun compareAndStoreLink() {
        val cmp = runBlocking { app.catalogRepository.compare("5001", "5002") }!!
        val mine = AppServer.catalog.own("5001").map { it.randomKey }.toSet()
        val theirs = AppServer.catalog.own("5002").map { it.randomKey }.toSet()
        assertEquals((mine intersect theirs).size, cmp.both.size)
        assertEquals((mine - theirs).size, cmp.onlyMine.size)
        assertEquals((theirs - mine).size, cmp.onlyTheirs.size)

        // J17: sellers → product page redirect → server mapping; a product the shop doesn't sell.
        val sold = mine.first()
        val resolved = resolve("5001", sold)
        assertTrue("$resolved", resolved is Outcome.Resolved && resolved.storeEditUrl.contains("post="))
        assertEquals(Outcome.NotSoldByShop, resolve("5002", (mine - theirs).first()))
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun resolve(shop: String, rk: String): Outcome {
        val d = GlobalScope.async(Dispatchers.IO) { app.storeLinkResolver.resolve(shop, rk) }
        val end = System.currentTimeMillis() + 40_000
        while (!d.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        check(d.isCompleted) { "resolve($shop, $rk) did not finish; bridge at ${app.webViewBridge.currentUrl.value}" }
        return runBlocking { d.await() }
    }
}
