/*
 * Drives the shop page from MainActivity under Robolectric and checks what it shows against rows
 * read from the app's own database. openShop signs in, fetches one shop by external id, launches
 * the activity and waits for the overview tab. The tests then move around by clicking texts or
 * test tags, and compare the screen with shopDao and listingDao queries run through runBlocking.
 * click and see wait five seconds for a node before scrolling the first scrollable container, so
 * items outside the composed part of a lazy list are still reached. Opened browser pages are
 * caught as ACTION_VIEW intents, and the store-edit tests steer PriceSite through its hold latch,
 * challenge flag and request log, and read AppServer.events.
 */
package com.jalvolix.torob.shop

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.R
import com.jalvolix.torob.account.shows
import com.jalvolix.torob.account.signIn
import com.jalvolix.torob.analytics.Events
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.data.db.ShopProductRow
import com.jalvolix.torob.ui.MainActivity
import com.jalvolix.torob.util.toFa
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer
import stubs.PriceSite

/**
 * Shop page, compare and product detail (J14–J17, J19–J21), run from MainActivity against the
 * stand-ins: sign in with the stand-in's code, quick-fetch a shop the server holds, open its page.
 */
// No screen-size qualifier: with one, a text field in a dialog never lets Compose idle (robolectric#8460).
class ShopPageTest : AppTest() {

    private val setareh = "5001" // woocommerce store: editing supported
    private val digifone = "5002" // no store platform: editing unsupported

    /**
     * Set only by openShop and read by main.close() in the store-edit tests; a test that launches
     * without openShop leaves it unset.
     */
    private lateinit var main: ActivityScenario<MainActivity>
    /**
     * Resolves a string resource with format arguments through the application context, so
     * expected texts match what the screens render.
     */
    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Signs in, fetches [externalId] from the server as my shop, launches the app and opens its page. */
    private fun openShop(phone: String, externalId: String, plan: String? = null): Long {
        // Only j19_basicPlanOpensUpsellInsteadOfCompetitor passes a plan; every other caller
        // leaves it null.
        signIn(phone, planCode = plan, days = 30)
        // The !! turns a null result from fetchAndStore into an immediate failure here instead of
        // a later UI timeout.
        val id = runBlocking { app.catalogRepository.fetchAndStore(externalId, preferMine = true) }!!
        val name = runBlocking { app.database.shopDao().byId(id) }!!.displayName
        main = launch()
        waitForText(name)
        // When the app lands on the shop page by itself the overview tab is already shown;
        // otherwise the shop's name is clicked to open it.
        if (!shows(s(R.string.tab_overview))) click(hasText(name))
        waitForText(s(R.string.tab_overview))
        return id
    }

    /** Clicks the first clickable node matching [m], scrolling the list to it when it is not composed. */
    private fun click(m: SemanticsMatcher) {
        // Requiring a click action skips a plain text node and reaches a clickable one that
        // carries the matched text.
        val target = m and hasClickAction()
        fun present() = compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty()
        // waitFor throws on timeout, and runCatching turns that into the fallback: after five
        // seconds the first scrollable container is scrolled to the node and the wait starts
        // again.
        if (runCatching { waitFor(5_000) { present() } }.isFailure) {
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m)
            waitFor { present() }
        }
        // When several nodes match, the first in semantics-tree order is clicked.
        compose.onAllNodes(target).onFirst().performClick()
    }

    private fun clickText(text: String) = click(hasText(text))

    /** Waits for [text], scrolling the list to it when it is not composed. */
    private fun see(text: String) {
        if (runCatching { waitFor(5_000) { shows(text) } }.isFailure) {
            // The scroll target matches text as a substring, so a node whose text only contains
            // [text] is also brought into view.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))
        }
        waitForText(text)
    }

    /**
     * Takes only the first value the flow emits, a one-time snapshot that serves as the expected
     * screen content; j14 passes "r1" to get the rank-one bucket.
     */
    private fun rows(shopId: Long, rankBucket: String = "all"): List<ShopProductRow> = runBlocking {
        app.database.listingDao().observeFiltered(shopId, null, null, "name", false, "all", rankBucket).first()
    }

    private fun nextViewIntent(): Intent {
        var found: Intent? = null
        try {
            // Polls for up to 30 seconds. nextStartedActivity removes each intent it returns, so
            // non-VIEW intents started during the wait are dropped.
            waitFor(30_000) {
                found = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
                found != null
            }
        } catch (e: Throwable) {
            // The last three PriceSite requests go into the failure message, showing how far the
            // app got before nothing opened.
            throw AssertionError("no page opened; last price-site requests ${PriceSite.log.takeLast(3)}", e)
        }
        return found!!
    }

    @Test
    fun j14_overviewShowsStatsAndTappedStatFiltersProducts() {
        val id = openShop("09120001401", setareh)
        val all = rows(id)
        waitForText(s(R.string.total_products))
        // The product count is expected in the digits produced by toFa.
        assertTrue(shows(all.size.toFa()))
        // Uses the first non-null category in name order; first() throws when no row has a
        // category.
        see(all.mapNotNull { it.category }.first())
        // Only setareh was fetched, yet digifone's shop must already be in the database, and its
        // display name must appear on setareh's overview.
        see(runBlocking { app.database.shopDao().byExternalId(digifone) }!!.displayName)
        val rankOne = rows(id, "r1")
        // The rank-one bucket has to be a strict, non-empty subset of all listings, otherwise the
        // filter would have no visible effect.
        assertTrue(rankOne.isNotEmpty() && rankOne.size < all.size)
        // Scrolling first lets clickText find the stat at once instead of waiting out click's
        // five-second fallback.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(s(R.string.stat_rank_one_short)))
        clickText(s(R.string.stat_rank_one_short))
        see(rankOne.first().name)
        // A listing outside rank one; its name disappearing proves the tapped stat filtered the
        // list.
        val other = all.first { r -> rankOne.none { it.listingId == r.listingId } }
        waitFor { !shows(other.name) }
    }

    @Test
    fun j14_shopWithNoProductsShowsEmptyText() {
        signIn("09120001402")
        runBlocking {
            // The shop is inserted directly with no listings, so the products section has nothing
            // to show.
            app.database.shopDao().insert(ShopEntity(externalId = "5004", displayName = "لپ‌تاپ سرا", url = "https://torob.com/shop/5004/", isMine = true))
        }
        launch()
        // No click follows, so the app is expected to open this shop's overview by itself.
        waitForText(s(R.string.tab_overview))
        waitForText(s(R.string.products_empty))
    }

    @Test
    fun j15_productsSearchAndNoMatchEmptyText() {
        val id = openShop("09120001501", setareh)
        clickText(s(R.string.tab_products))
        val all = rows(id)
        val word = "سامسونگ"
        // A name without the word has to be on screen first; otherwise its later absence would
        // prove nothing about the search.
        waitFor { all.any { !it.name.contains(word) && shows(it.name) } }
        val other = all.first { !it.name.contains(word) && shows(it.name) }
        // The first node that accepts text is taken to be the search field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(word)
        waitFor { !shows(other.name) }
        see(all.first { it.name.contains(word) }.name)
        // No product name contains this phrase, so the list must show its empty text.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("ناموجودترین کالا")
        see(s(R.string.products_empty))
    }

    @Test
    fun j16_costPriceSetEditRemoveAndBadNumberNotSaved() {
        val id = openShop("09120001601", setareh)
        clickText(s(R.string.tab_products))
        // Only a listing with a lowest price can show the under-cost badge later in the test.
        val p = rows(id).first { it.lowestPrice != null }
        // Re-reads the listing on each call, so waitFor sees the value once it is saved.
        val cost = { runBlocking { app.database.listingDao().byId(p.listingId) }!!.costPrice }
        // Opens this listing's menu by its test tag, picks [menuItem], types [value] and confirms.
        fun enter(menuItem: Int, value: String) {
            click(hasTestTag("product_menu_${p.listingId}"))
            clickText(s(menuItem))
            compose.onAllNodes(hasTestTag("cost_price_input")).onFirst().performTextReplacement(value)
            clickText(s(R.string.confirm))
        }
        // Text that is not a number: the dialog stays open with its explainer and nothing is
        // stored.
        enter(R.string.cost_price, "abc")
        waitForText(s(R.string.cost_price_explainer)) // still open: not saved
        assertNull(cost())
        // An empty value in the still-open dialog saves nothing either; cancel then closes it.
        compose.onAllNodes(hasTestTag("cost_price_input")).onFirst().performTextReplacement("")
        clickText(s(R.string.confirm))
        assertNull(cost())
        clickText(s(R.string.cancel))
        // Above the lowest price: a competitor sells under it.
        val toman = p.lowestPrice!! + 1000
        enter(R.string.cost_price, toman.toString())
        waitFor { cost() == toman }
        waitForText(s(R.string.under_cost_badge))
        // With a cost set, the menu offers the edit item instead; a cost of 1 is below any
        // positive lowest price, so the badge must go.
        enter(R.string.edit_cost_price, "1")
        waitFor { cost() == 1L }
        waitFor { !shows(s(R.string.under_cost_badge)) }
        click(hasTestTag("product_menu_${p.listingId}"))
        // Removal has no dialog: clicking the item alone has to clear the cost.
        clickText(s(R.string.remove_cost_price))
        waitFor { cost() == null }
    }

    @Test
    fun j17_editInStoreOpensTheStoreEditPage() {
        val id = openShop("09120001701", setareh)
        clickText(s(R.string.tab_products))
        val p = rows(id).first()
        click(hasTestTag("product_menu_${p.listingId}"))
        clickText(s(R.string.edit_price_in_store))
        val intent = nextViewIntent()
        // The opened URL is the assertion message and must contain setareh's store admin edit
        // path.
        assertTrue(intent.dataString, intent.dataString!!.contains("setareh-shop.example/wp-admin/post.php"))
    }

    @Test
    fun j17_unsupportedStoreShowsTheDialog() {
        val id = openShop("09120001702", digifone)
        clickText(s(R.string.tab_products))
        click(hasTestTag("product_menu_${rows(id).first().listingId}"))
        clickText(s(R.string.edit_price_in_store))
        // Thirty seconds, since the lookup goes through the price site before the dialog can
        // appear.
        waitFor(30_000) { shows(s(R.string.store_edit_unsupported_title)) }
    }

    /** Opens setareh's page and starts the store lookup of its first product, its sellers call held. */
    private fun editInStoreHeld(phone: String) {
        val id = openShop(phone, setareh)
        clickText(s(R.string.tab_products))
        click(hasTestTag("product_menu_${rows(id).first().listingId}"))
        // The latch is set before the click, so the call it holds is the one this click starts.
        PriceSite.hold = CountDownLatch(1)
        // Only requests logged after this mark count, which ignores those made while opening the
        // shop.
        val mark = PriceSite.log.size
        clickText(s(R.string.edit_price_in_store))
        // Once the sellers request is logged, the lookup is in flight and held.
        waitFor { PriceSite.log.drop(mark).any { "base-product/sellers/" in it } }
    }

    @Test
    fun j17_appClosedWhileTheSellersAreRead_nothingTrackedAsUnsupported() {
        editInStoreHeld("09120001703")
        main.close()
        // The pass case is waitFor timing out: for six seconds no STORE_EDIT_UNSUPPORTED event may
        // reach AppServer.
        assertTrue(runCatching { waitFor(6_000) { AppServer.events.any { it.type == Events.STORE_EDIT_UNSUPPORTED } } }.isFailure)
    }

    @Test
    fun j17_appClosedAtACaptchaOnTheProductPage_captchaClosesWithIt() {
        editInStoreHeld("09120001704")
        // The sellers answer as before; the product page then asks for a captcha.
        PriceSite.challenge = true
        PriceSite.hold!!.countDown()
        waitFor(30_000) { app.webViewBridge.captchaState.value }
        main.close()
        // Closing the activity must bring captchaState back to false.
        waitFor { !app.webViewBridge.captchaState.value }
    }

    @Test
    fun j19_competitorsSortAndOneOpensAsItsOwnShopPage() {
        openShop("09120001901", setareh)
        clickText(s(R.string.tab_competitors))
        // The names of digifone and of shop 5005, the two competitors whose on-screen order is
        // checked.
        val names = runBlocking { app.database.shopDao().byExternalId(digifone)!!.displayName to app.database.shopDao().byExternalId("5005")!!.displayName }
        waitForText(names.first)
        clickText(s(R.string.competitor_sort_name))
        waitFor {
            // Compares the tops of the first nodes showing each name; their order must agree with
            // Kotlin's character-by-character String ordering of the names.
            val a = compose.onAllNodes(hasText(names.first)).fetchSemanticsNodes().first().boundsInRoot.top
            val b = compose.onAllNodes(hasText(names.second)).fetchSemanticsNodes().first().boundsInRoot.top
            (a < b) == (names.first < names.second)
        }
        clickText(names.second)
        // The overview's total-products label shows that the competitor's own shop page opened.
        waitForText(s(R.string.total_products)) // a new shop page, on its overview
        assertTrue(shows(names.second))
    }

    @Test
    fun j19_basicPlanOpensUpsellInsteadOfCompetitor() {
        openShop("09120001902", setareh, plan = "basic")
        clickText(s(R.string.tab_competitors))
        val name = runBlocking { app.database.shopDao().byExternalId(digifone) }!!.displayName
        clickText(name)
        // A literal text rather than a resource marks the upsell shown on the basic plan.
        waitForText("ارتقا به حرفه‌ای")
    }

    @Test
    fun j20_compareShowsTabsVerdictsAndFilters() {
        openShop("09120002001", setareh)
        clickText(s(R.string.tab_competitors))
        val name = runBlocking { app.database.shopDao().byExternalId(digifone) }!!.displayName
        waitForText(name)
        // Picks the compare action inside the row that shows digifone's name.
        click(hasText(s(R.string.compare_action)) and hasAnyAncestor(hasText(name)))
        waitForText(s(R.string.compare_title))
        see(s(R.string.compare_caption_shared, name))
        see(s(R.string.compare_col_result) + ": ")
        // Matched as a substring, so extra text around the label in the tab does not stop the
        // match.
        clickText(s(R.string.compare_tab_only_mine), substring = true)
        see(s(R.string.compare_caption_only_mine, name))
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("ناموجودترین کالا")
        see(s(R.string.compare_only_mine_empty))
    }

    @Test
    fun j20_competitorNotImportedPromptOpensItsShop() {
        openShop("09120002002", setareh)
        clickText(s(R.string.tab_competitors))
        // The first compare action on the list; its competitor has to be one whose products are
        // not yet imported.
        click(hasText(s(R.string.compare_action)))
        waitForText(s(R.string.compare_theirs_needs_import))
        clickText(s(R.string.cd_open_shop))
        waitForText(s(R.string.total_products))
    }

    @Test
    fun j21_productDetailShowsSellersOpensTorobAndASellersShop() {
        val id = openShop("09120002101", setareh)
        val other = runBlocking { app.database.shopDao().byExternalId(digifone) }!!
        // One of my listings whose productId digifone also sells; first() throws if the shops
        // share none.
        val shared = runBlocking {
            val theirs = app.database.listingDao().observeFiltered(other.id, null, null, "name", false, "all", "all").first()
            rows(id).first { r -> theirs.any { it.productId == r.productId } }
        }
        clickText(s(R.string.tab_products))
        clickText(shared.name)
        waitForText(s(R.string.product_details_title))
        see(s(R.string.my_price))
        see(s(R.string.all_sellers))
        see(other.displayName)
        click(hasContentDescription(s(R.string.open_in_torob)))
        // The page opened must be the listing's webUrl exactly.
        assertEquals(shared.webUrl, nextViewIntent().dataString)
        // A seller's name in the detail opens that seller's shop page.
        clickText(other.displayName)
        waitForText(s(R.string.total_products))
    }

    @Test
    fun j21_competitorsProductNeverChecked() {
        openShop("09120002102", setareh)
        clickText(s(R.string.tab_competitors))
        val other = runBlocking { app.database.shopDao().byExternalId(digifone) }!!
        clickText(other.displayName)
        waitForText(s(R.string.total_products))
        clickText(s(R.string.tab_products))
        // The competitor's first listing in name order, which must show the never-checked text.
        val p = rows(other.id).first()
        clickText(p.name)
        see(s(R.string.product_never_checked))
    }

    /**
     * Passes the substring flag to hasText; the one-argument overload keeps hasText's default.
     */
    private fun clickText(text: String, substring: Boolean) = click(hasText(text, substring = substring))
}
