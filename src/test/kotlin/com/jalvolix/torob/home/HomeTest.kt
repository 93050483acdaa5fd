package com.jalvolix.torob.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.R
import com.jalvolix.torob.data.db.ShopEntity
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** Signs [phone] in through the app's own repository with the stand-in's code. */
fun AppTest.signIn(phone: String, vararg myShops: String) = runBlocking {
    myShops.forEach { AppServer.user(phone).myShops[it] = AppServer.MyShop(isMine = false) }
    app.accountRepository.requestOtp(phone)
    app.accountRepository.verifyOtp(phone, AppServer.otpCodes.getValue(phone))
}

fun AppTest.str(id: Int): String = app.getString(id)

/**
 * Waits for [condition], running the main looper's due tasks meanwhile: continuations resumed from
 * IO threads are queued there and compose's own wait does not always run them.
 */
fun AppTest.until(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitFor(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun AppTest.seen(text: String, timeoutMs: Long = 20_000) =
    until(timeoutMs) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun AppTest.gone(text: String) =
    until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

fun AppTest.click(text: String, substring: Boolean = false) =
    compose.onNode(hasText(text, substring) and hasClickAction()).performClick()

/** J04–J13: home, the add-shop wizard and managing shops, against the app-server stand-in. */
class HomeTest : AppTest() {
    private val shopDao get() = app.database.shopDao()
    private fun local(ext: String) = runBlocking { shopDao.byExternalId(ext) }
    private fun server(phone: String, ext: String) = AppServer.users.getValue(phone).myShops[ext]

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun openMenu(shopName: String) =
        compose.onNode(hasContentDescription("گزینه\u200cها") and hasAnyAncestor(hasText(shopName, substring = true)))
            .performClick()

    @Test
    fun j05_addShopByLink_nonShopLinkRefused() {
        val phone = "09120005001"
        signIn(phone)
        launch()
        seen(str(R.string.add_shop_note))
        field(0).performTextInput("https://example.com/shop/1/")
        click(str(R.string.add_shop))
        seen("آدرس وارد شده برای ترب معتبر نیست")
        field(0).performTextReplacement("https://torob.com/shop/5001/setareh/")
        click(str(R.string.add_shop))
        // Stored as mine (first shop), tracked on the server, fetched through the free import, opened.
        until { local("5001")?.importLevel == 3 }
        assertTrue(local("5001")!!.isMine)
        assertEquals(true, server(phone, "5001")?.isMine)
        gone(str(R.string.add_shop_note))
    }

    @Test
    fun j06_addByDomain_oneMatch() {
        signIn("09120006001")
        launch()
        seen(str(R.string.add_shop_note))
        field(1).performTextInput("setareh-shop.example")
        click("جستجو با دامنه")
        until { local("5001") != null }
        gone(str(R.string.add_shop_note))
    }

    @Test
    fun j06_addByDomain_noMatchThenPicker() {
        signIn("09120006002")
        launch()
        seen(str(R.string.add_shop_note))
        field(1).performTextInput("nowhere.example")
        click("جستجو با دامنه")
        seen("پیدا نشد")
        field(1).performTextReplacement("digi")
        click("جستجو با دامنه")
        seen("دیجی\u200cشاپ اصفهان")
        compose.onNodeWithText("دیجی\u200cفون").performClick()
        until { local("5002") != null }
        assertEquals(null, local("5003"))
    }

    @Test
    fun j07_leadSuggestion_declineThenAccept() {
        val phone = "09120007001"
        signIn(phone)
        val scenario = launch()
        seen("فروشگاه پیشنهادی: فروشگاه ستاره")
        click(str(R.string.cancel))
        gone("فروشگاه پیشنهادی")
        assertEquals(null, local("5001"))
        scenario.recreate()
        seen("فروشگاه پیشنهادی: فروشگاه ستاره")
        click(str(R.string.confirm))
        until { local("5001") != null }
        assertTrue("5001" in AppServer.users.getValue(phone).claimedLeads)
        assertTrue(server(phone, "5001") != null)
    }

    @Test
    fun j04_home_listsShops_mineFirst() {
        signIn("09120004001", "5001", "5002")
        launch()
        seen("فروشگاه ستاره")
        seen("دیجی\u200cفون")
        // Without a plan and with both shops imported on the server, the gate locks refreshing.
        seen(str(R.string.needs_subscription))
        // The status strip's admin entry is for admins only.
        assertTrue(compose.onAllNodes(hasText("Admin")).fetchSemanticsNodes().isEmpty())
        fun top(name: String) = compose.onAllNodes(hasText(name))[0].fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("فروشگاه ستاره") < top("دیجی\u200cفون"))
        openMenu("دیجی\u200cفون")
        click(str(R.string.set_as_my_shop))
        seen(str(R.string.my_shop_badge))
        until { top("دیجی\u200cفون") < top("فروشگاه ستاره") }
    }

    @Test
    fun j10_quickFetch_storesSnapshot_orUnavailable() {
        signIn("09120010001", "5001", "5003")
        launch()
        seen("دیجی\u200cشاپ اصفهان")
        // 5003 is not on the server: nothing to fetch.
        compose.onNode(hasText(str(R.string.fetch_quick)) and hasAnyAncestor(hasText("دیجی\u200cشاپ اصفهان", substring = true)))
            .performClick()
        seen(str(R.string.fetch_quick_unavailable))
        compose.onNode(hasText(str(R.string.fetch_quick)) and hasAnyAncestor(hasText("فروشگاه ستاره", substring = true)))
            .performClick()
        val id = local("5001")!!.id
        until { runBlocking { app.database.listingDao().countForShop(id) } == AppServer.catalog.own("5001").size }
    }

    @Test
    fun j12_setAndUnsetMine_notForGhost() {
        val phone = "09120012001"
        signIn(phone, "5002")
        runBlocking {
            shopDao.insert(ShopEntity(externalId = "5006", displayName = "تبریز تک", url = "https://torob.com/shop/5006/", importLevel = 0))
        }
        launch()
        seen("تبریز تک")
        openMenu("تبریز تک")
        seen(str(R.string.archive_shop))
        assertTrue(compose.onAllNodes(hasText(str(R.string.set_as_my_shop))).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText(str(R.string.archive_shop)).performClick()
        click(str(R.string.cancel))

        openMenu("دیجی\u200cفون")
        click(str(R.string.set_as_my_shop))
        until { server(phone, "5002")?.isMine == true && local("5002")!!.isMine }
        openMenu("دیجی\u200cفون")
        click(str(R.string.unset_my_shop))
        until { server(phone, "5002")?.isMine == false && !local("5002")!!.isMine }
    }

    @Test
    fun j13_archive_restore_deleteForever() {
        val phone = "09120013001"
        signIn(phone, "5002")
        launch()
        seen("دیجی\u200cفون")
        // Cancel on the confirm changes nothing.
        openMenu("دیجی\u200cفون")
        click(str(R.string.archive_shop))
        click(str(R.string.cancel))
        seen("دیجی\u200cفون")
        assertEquals(false, local("5002")!!.isArchived)

        openMenu("دیجی\u200cفون")
        click(str(R.string.archive_shop))
        click(str(R.string.archive_action))
        seen(str(R.string.home_empty_title))
        until { server(phone, "5002")?.archived == true }

        compose.onNode(hasContentDescription(str(R.string.archived_title))).performClick()
        seen("دیجی\u200cفون")
        click(str(R.string.unarchive))
        seen(str(R.string.archived_empty_title))
        until { server(phone, "5002")?.archived == false && !local("5002")!!.isArchived }

        compose.onNode(hasContentDescription(str(R.string.cd_back))).performClick()
        seen("دیجی\u200cفون")
        openMenu("دیجی\u200cفون")
        click(str(R.string.archive_shop))
        click(str(R.string.archive_action))
        seen(str(R.string.home_empty_title))
        compose.onNode(hasContentDescription(str(R.string.archived_title))).performClick()
        seen("دیجی\u200cفون")
        click(str(R.string.delete_forever))
        click(str(R.string.delete))
        seen(str(R.string.archived_empty_title))
        until { server(phone, "5002") == null && local("5002") == null }
    }
}
