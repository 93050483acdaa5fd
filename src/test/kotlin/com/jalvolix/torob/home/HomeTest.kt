/*
 * Shared Compose test helpers on AppTest, plus the home-screen tests. until polls a condition
 * while idling the main looper, seen and gone wait for text to appear or vanish, and click and tap
 * scroll a clickable node into view before pressing it. Each test signs in its own phone and
 * launches the activity. It then drives adding a shop by link or domain, lead suggestions, card
 * ordering, quick fetch, toggling my shop, or archiving and deleting. Results are checked in the
 * local shop table through shopDao and on the server through AppServer.users and
 * AppServer.catalog.
 */
package com.jalvolix.torob.home

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.R
import com.jalvolix.torob.account.signIn
import com.jalvolix.torob.data.db.ShopEntity
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

fun AppTest.str(id: Int): String = app.getString(id)

/** [waitFor] that also runs the main looper's queued tasks (coroutines resumed from IO threads). */
fun AppTest.until(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitFor(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Matches substrings on the unmerged tree, so text inside a merged parent still counts; gone looks
 * at the merged tree.
 */
fun AppTest.seen(text: String, timeoutMs: Long = 20_000) =
    until(timeoutMs) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun AppTest.gone(text: String) =
    until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Scrolls [this] into view where a list or scroll holds it, then clicks it. */
fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()

/**
 * onNode needs exactly one clickable node carrying the text; two matches fail the interaction.
 */
fun AppTest.click(text: String, substring: Boolean = false) =
    compose.onNode(hasText(text, substring) and hasClickAction()).tap()

/** J04–J13: home, the add-shop wizard and managing shops, against the app-server stand-in. */
class HomeTest : AppTest() {
    private val shopDao get() = app.database.shopDao()
    // Null when no shop row has that external id.
    private fun local(ext: String) = runBlocking { shopDao.byExternalId(ext) }
    /** Shop names as the stand-in holds them now (uploads from other tests may rename them). */
    private fun name(ext: String) = AppServer.catalog.shops.getValue(ext).displayName
    // The phone's entry among the server's tracked shops, null once removed; getValue throws for a
    // phone the server does not know.
    private fun server(phone: String, ext: String) = AppServer.users.getValue(phone).myShops[ext]

    // Text fields in tree order: these tests type a shop link into index 0 and a domain into index
    // 1.
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    // Picks the options button whose ancestor shows the shop's name, so the menu of that card
    // opens and not another's.
    private fun openMenu(shopName: String) =
        compose.onNode(hasContentDescription("گزینه\u200cها") and hasAnyAncestor(hasText(shopName, substring = true)))
            .tap()

    @Test
    fun j05_addShopByLink_nonShopLinkRefused() {
        val phone = "09120005001"
        signIn(phone)
        launch().use {
            seen(str(R.string.add_shop_note))
            // A link outside the price site is refused with an error first, then the valid link is
            // typed into the same field.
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
    }

    @Test
    fun j06_addByDomain_oneMatch() {
        signIn("09120006001")
        launch().use {
            seen(str(R.string.add_shop_note))
            field(1).performTextInput("setareh-shop.example")
            click("جستجو با دامنه")
            until { local("5001")?.importLevel == 3 }
            gone(str(R.string.add_shop_note))
        }
    }

    @Test
    fun j06_addByDomain_noMatchThenPicker() {
        signIn("09120006002")
        launch().use {
            seen(str(R.string.add_shop_note))
            field(1).performTextInput("nowhere.example")
            click("جستجو با دامنه")
            seen("پیدا نشد")
            // This query matches more than one shop, so a picker lists them; choosing 5002 imports
            // only it, and 5003 stays absent or at level 0.
            field(1).performTextReplacement("digi")
            click("جستجو با دامنه")
            seen(name("5003"))
            compose.onNodeWithText(name("5002")).tap()
            until { local("5002")?.importLevel == 3 }
            assertEquals(0, local("5003")?.importLevel ?: 0)
        }
    }

    @Test
    fun j07_leadSuggestion_declineThenAccept() {
        val phone = "09120007001"
        signIn(phone)
        launch().use { scenario ->
            seen("فروشگاه پیشنهادی: ${name("5001")}")
            click(str(R.string.cancel))
            gone("فروشگاه پیشنهادی")
            assertEquals(null, local("5001"))
            // After recreation the declined suggestion shows again, so declining does not persist
            // across recreation; confirming then imports the shop and records the claim on the
            // server.
            scenario.recreate()
            seen("فروشگاه پیشنهادی: ${name("5001")}")
            click(str(R.string.confirm))
            until { local("5001")?.importLevel == 3 }
            assertTrue("5001" in AppServer.users.getValue(phone).claimedLeads)
            assertTrue(server(phone, "5001") != null)
        }
    }

    @Test
    fun j04_home_listsShops_mineFirst() {
        signIn("09120004001", "5001", "5002")
        launch().use {
            seen(name("5001"))
            seen(name("5002"))
            // Without a plan and with both shops imported on the server, the gate locks refreshing.
            seen(str(R.string.needs_subscription))
            // The status strip's admin entry is for admins only.
            assertTrue(compose.onAllNodes(hasText("Admin")).fetchSemanticsNodes().isEmpty())
            // Vertical position of the first node with that text, used to compare card order.
            fun top(name: String) = compose.onAllNodes(hasText(name))[0].fetchSemanticsNode().boundsInRoot.top
            assertTrue(top(name("5001")) < top(name("5002")))
            openMenu(name("5002"))
            click(str(R.string.set_as_my_shop))
            seen(str(R.string.my_shop_badge))
            // Setting 5002 as mine shows the badge and moves it above 5001; the check polls
            // because the reorder lands after the click.
            until { top(name("5002")) < top(name("5001")) }
        }
    }

    @Test
    fun j10_quickFetch_storesSnapshot_orUnavailable() {
        // 5999 has no catalog on the server and 5001 does; each card's quick-fetch button is found
        // through its ancestor card.
        signIn("09120010001", "5001", "5999")
        launch().use {
            seen("فروشگاه 5999")
            // 5999 has nothing on the server: nothing to fetch.
            compose.onNode(hasText(str(R.string.fetch_quick)) and hasAnyAncestor(hasText("فروشگاه 5999", substring = true)))
                .tap()
            seen(str(R.string.fetch_quick_unavailable))
            compose.onNode(hasText(str(R.string.fetch_quick)) and hasAnyAncestor(hasText(name("5001"), substring = true)))
                .tap()
            val id = local("5001")!!.id
            // Done when the stored listing count equals the number of products the server lists
            // for 5001.
            until { runBlocking { app.database.listingDao().countForShop(id) } == AppServer.catalog.own("5001").size }
        }
    }

    @Test
    fun j12_setAndUnsetMine_notForGhost() {
        val phone = "09120012001"
        signIn(phone, "5002")
        runBlocking {
            // A local-only shop at importLevel 0 with no server entry; its menu offers archive but
            // not set-as-mine.
            shopDao.insert(ShopEntity(externalId = "5006", displayName = "تبریز تک", url = "https://torob.com/shop/5006/", importLevel = 0))
        }
        launch().use {
            seen("تبریز تک")
            openMenu("تبریز تک")
            seen(str(R.string.archive_shop))
            assertTrue(compose.onAllNodes(hasText(str(R.string.set_as_my_shop))).fetchSemanticsNodes().isEmpty())

            openMenu(name("5002"))
            click(str(R.string.set_as_my_shop))
            until { server(phone, "5002")?.isMine == true && local("5002")!!.isMine }
            openMenu(name("5002"))
            click(str(R.string.unset_my_shop))
            until { server(phone, "5002")?.isMine == false && !local("5002")!!.isMine }
        }
    }

    @Test
    fun j13_archive_restore_deleteForever() {
        val phone = "09120013001"
        signIn(phone, "5002")
        launch().use {
            seen(name("5002"))
            // Cancel on the confirm changes nothing.
            openMenu(name("5002"))
            click(str(R.string.archive_shop))
            click(str(R.string.cancel))
            seen(name("5002"))
            assertEquals(false, local("5002")!!.isArchived)

            // 5002 is the only shop, so archiving it leaves home empty; the server's archived flag
            // follows.
            openMenu(name("5002"))
            click(str(R.string.archive_shop))
            click(str(R.string.archive_action))
            seen(str(R.string.home_empty_title))
            until { server(phone, "5002")?.archived == true }

            // The archived list opens through its content description; unarchiving empties it and
            // clears the flag on both sides.
            compose.onNode(hasContentDescription(str(R.string.archived_title))).performClick()
            seen(name("5002"))
            click(str(R.string.unarchive))
            seen(str(R.string.archived_empty_title))
            until { server(phone, "5002")?.archived == false && !local("5002")!!.isArchived }

            compose.onNode(hasContentDescription(str(R.string.cd_back))).performClick()
            seen(name("5002"))
            openMenu(name("5002"))
            click(str(R.string.archive_shop))
            click(str(R.string.archive_action))
            seen(str(R.string.home_empty_title))
            compose.onNode(hasContentDescription(str(R.string.archived_title))).performClick()
            seen(name("5002"))
            // Delete forever asks for confirmation; afterwards both the server entry and the local
            // row are gone.
            click(str(R.string.delete_forever))
            click(str(R.string.delete))
            seen(str(R.string.archived_empty_title))
            until { server(phone, "5002") == null && local("5002") == null }
        }
    }
}
