/*
 * Checks two catalog-client rules against AppServer: fetching shop 5001's catalog stores only 5001
 * as a real shop, although its snapshot names other sellers, and a product 5001 carries but 5002
 * does not resolves as NotSoldByShop for 5002. The resolve helper runs the resolver on an IO
 * thread while the test thread keeps draining the Robolectric main looper, then returns the
 * outcome or fails after 40 seconds.
 */
package com.jalvolix.torob.data

import android.os.Looper
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.account.signIn
import com.jalvolix.torob.catalog.StoreLinkResolver.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** The app-server catalog client's rules no job test reaches (J10 snapshot sellers, J17 not sold). */
class CatalogClientTest : AppTest() {

    @Test
    fun snapshotSellersNotImported_productTheShopDoesNotSellResolvesNotSold() {
        signIn("09120000077")
        runBlocking { app.catalogRepository.fetchAndStore("5001", true) }!!
        // Sellers met only in the snapshot are discovered, not imported.
        assertEquals(listOf("5001"), runBlocking { app.database.shopDao().allReal() }.map { it.externalId })

        val mine = AppServer.catalog.own("5001").map { it.randomKey }.toSet()
        val theirs = AppServer.catalog.own("5002").map { it.randomKey }.toSet()
        // The set difference holds keys listed for 5001 and not for 5002; first() throws if there
        // is no such key, so the catalog must hold at least one.
        assertEquals(Outcome.NotSoldByShop, resolve("5002", (mine - theirs).first()))
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun resolve(shop: String, rk: String): Outcome {
        val d = GlobalScope.async(Dispatchers.IO) { app.storeLinkResolver.resolve(shop, rk) }
        val end = System.currentTimeMillis() + 40_000
        // Main-thread tasks the resolver waits on run only when this loop idles the looper, which
        // it does every 5 ms until the deadline.
        while (!d.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        check(d.isCompleted) { "resolve($shop, $rk) did not finish; bridge at ${app.webViewBridge.currentUrl.value}" }
        return runBlocking { d.await() }
    }
}
