/*
 * Tests the admin sync queue screen, where the stub.admins system property makes AppServer treat
 * the signed-in phone as an admin. The first test notes each queued product's
 * competitionFetchedAt, runs the queue from the Admin entry and waits until one timestamp moves
 * forward. It then checks that product's sellers were stored locally and stops the run. The second
 * test drops admin status after the entry appears, so loading the queue is refused.
 */
package com.jalvolix.torob.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.account.signIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.AppServer

/** J26: the admin sync queue, from the status strip's admin entry, against both stand-ins. */
class AdminSyncTest : AppTest() {
    @After
    fun noAdmins() {
        System.clearProperty("stub.admins")
    }

    @Test
    fun j26_adminRunsQueue_fetchesStoresPushes_thenStops() {
        val phone = "09120026001"
        System.setProperty("stub.admins", phone)
        signIn(phone)
        val queue = AppServer.catalog.syncQueue(200).map { it.jsonObject }
        val first = queue[0]
        // Maps each queued random key to its competitionFetchedAt before the run; pushed() returns
        // the first key whose value has since grown, or null.
        val before = queue.map { it["product_random_key"]!!.jsonPrimitive.content }
            .associateWith { AppServer.catalog.products.getValue(it).competitionFetchedAt }
        fun pushed() = before.keys.firstOrNull { AppServer.catalog.products.getValue(it).competitionFetchedAt > before.getValue(it) }
        launch().use {
            // Waits for the Admin entry before clicking, since onNodeWithText fails when the node
            // is not present yet.
            until { compose.onAllNodes(hasText("Admin")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Admin").performClick()
            seen(first["product_name"]!!.jsonPrimitive.content)
            click("اجرای صف", substring = true)
            seen("در حال پردازش")
            // Products' sellers come from the price site, are stored and reach the server.
            until(60_000) { pushed() != null }
            // pushed() is non-null here because the wait above ends only on that condition; the
            // seller check then shows the rows reached the local database.
            val product = runBlocking { app.database.productDao().byRandomKey(pushed()!!) }!!
            assertTrue(runBlocking { app.database.listingDao().observeSellersForProduct(product.id).first() }.isNotEmpty())
            click("توقف همگام\u200cسازی")
            gone("در حال پردازش")
        }
    }

    @Test
    fun j26_queueLoadFailure_showsError() {
        val phone = "09120026002"
        System.setProperty("stub.admins", phone)
        signIn(phone)
        launch().use {
            until { compose.onAllNodes(hasText("Admin")).fetchSemanticsNodes().isNotEmpty() }
            // The server no longer counts this user as an admin: the queue is refused.
            System.clearProperty("stub.admins")
            compose.onNodeWithText("Admin").performClick()
            seen("فقط برای مدیران")
        }
    }
}
