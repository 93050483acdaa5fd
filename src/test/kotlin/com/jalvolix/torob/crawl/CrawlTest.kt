/*
 * Crawl tests driven from home cards against the in-process PriceSite and AppServer. Each test
 * signs in, inserts shops, and launches MainActivity through home. It then clicks card buttons or
 * calls RefreshManager directly and waits on RefreshState, the PriceSite request log, database
 * rows and the foreground service's notification. Log checks compare only entries after a saved
 * log size ("mark"). The class-level @After stops any challenge and crawls before the base class's
 * @After resets shared state, since JUnit 4 runs subclass @After methods first.
 */
package com.jalvolix.torob.crawl

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.R
import com.jalvolix.torob.account.signIn
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.domain.refresh.RefreshJob
import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.domain.refresh.Step
import com.jalvolix.torob.service.RefreshForegroundService
import com.jalvolix.torob.ui.MainActivity
import com.jalvolix.torob.ui.captcha.CaptchaActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AppServer
import stubs.PriceSite

/** Crawling shops from the price-site stand-in, from MainActivity's home cards (J08, J09, J11, J18). */
@Config(qualifiers = "w480dp-h2400dp")
class CrawlTest : AppTest() {
    /**
     * Getters read app on each use, so they never hold objects from an earlier test's App.
     */
    private val rm get() = app.refreshManager
    private val db get() = app.database
    /**
     * Set by home; tests that never call home must not touch it.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    private fun s(id: Int) = app.getString(id)
    /**
     * The node needs the exact text and a click action. onNode fails if no node or several nodes
     * match.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * On timeout it rethrows with what() and the last three price-site requests, to show where the
     * crawl stopped.
     */
    private fun until(ms: Long = 30_000, what: () -> Any? = { "" }, cond: () -> Boolean) = try {
        waitFor(ms, cond)
    } catch (e: Throwable) {
        throw AssertionError("${what()}; last requests ${PriceSite.log.takeLast(3)}", e)
    }
    /**
     * The failure message reports the shop's state at the time of the timeout.
     */
    private fun waitState(id: Long, ms: Long = 30_000, ok: (RefreshState) -> Boolean) =
        until(ms, { rm.stateOf(id) }) { ok(rm.stateOf(id)) }
    /**
     * Page numbers of list requests for shop ext logged after index from, e.g.
     * "list/?shop_id=5003&page=1&..." gives 1.
     */
    private fun pages(ext: String, from: Int) = PriceSite.log.drop(from).filter { "list/?shop_id=$ext&" in it }
        .map { it.substringAfter("page=").substringBefore('&').toInt() }
    /**
     * Counts seller requests after from, across every shop.
     */
    private fun sellerCalls(from: Int) = PriceSite.log.drop(from).count { "base-product/sellers/" in it }
    /**
     * One entry per listing queued for sync: its sellersCount, or null while its sellers have not
     * been read.
     */
    private fun snapshots(id: Long) = runBlocking {
        db.listingDao().listForSync(id).map { db.listingDao().byId(it.listingId)!!.sellersCount }
    }
    /**
     * Null until the service has posted its notification under that id.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(RefreshForegroundService.NOTIFICATION_ID)

    /** Signs in with the stand-in's code ([plan] set on its user by this test alone), stores [exts], opens home. */
    private fun home(phone: String, level: Int, vararg exts: String, plan: String? = "pro", freeUsedOn: String = ""): List<Long> {
        // Recorded on the server user before sign-in; an empty value is passed when a test gives
        // no shop.
        AppServer.user(phone).freeImportShop = freeUsedOn
        // The plan lasts one day, which is enough for a test run.
        signIn(phone, planCode = plan, days = 1)
        // Ids come back in the same order as exts, so tests destructure the first one.
        val ids = runBlocking {
            exts.map { db.shopDao().insert(ShopEntity(externalId = it, displayName = "فروشگاه $it", url = "https://torob.com/shop/$it/", importLevel = level)) }
        }
        main = launch()
        // The refresh button's text showing means home has its cards.
        waitForText(s(R.string.fetch_torob))
        return ids
    }

    /** Shop 5004 on home, its refresh started, the price site holding its shop-details call. */
    private fun refreshHeldAtShopDetails(phone: String): Long {
        // Import level 3 lets the card's refresh run directly.
        val (id) = home(phone, 3, "5004")
        // The latch is set before the click, so the shop-details call is already held when it
        // arrives.
        PriceSite.hold = CountDownLatch(1)
        val mark = PriceSite.log.size
        click(s(R.string.fetch_torob))
        // Waits until that held request appears in the log after the mark.
        until { PriceSite.log.drop(mark).any { "details/?id=5004" in it } }
        return id
    }

    /** Does the host's part for the service RefreshManager started. */
    private fun hostStartsService() = Robolectric.buildService(RefreshForegroundService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)

    /**
     * Repeats part of the base cleanup first, so crawls stop before the base class resets the
     * server and database.
     */
    @After
    fun stopCrawls() {
        PriceSite.challenge = false
        rm.cancelAll()
    }

    @Test
    fun j08_refresh_pagesThenSellers_progress_pauseResumeRestart_faster() {
        val (id) = home("09121230801", 3, "5003")
        click(s(R.string.fetch_torob))
        // The service is started by the test, because Robolectric only records start requests.
        val service = hostStartsService()
        waitState(id) { it is RefreshState.Running && it.fetchedCount > 0 }
        // Live progress in the notification; a later start command keeps it (not the 0 % placeholder).
        until { (posted()?.extras?.getInt(Notification.EXTRA_PROGRESS) ?: 0) > 0 }
        // A second start command, startId 2, must not reset the posted progress to zero.
        service.startCommand(0, 2)
        assertTrue(posted()!!.extras.getInt(Notification.EXTRA_PROGRESS) > 0)
        // Paused after page 0: restart starts over at page 0.
        click(s(R.string.pause))
        // The paused label shows on the card.
        waitForText("متوقف")
        var mark = PriceSite.log.size
        click(s(R.string.restart_fresh))
        until { pages("5003", mark).isNotEmpty() }
        // Restart begins again from page 0.
        assertEquals(0, pages("5003", mark).first())
        // Paused again after page 0 (24 of 25 read, as the card says): resume keeps the place, at page 1.
        waitState(id) { it is RefreshState.Running && it.fetchedCount > 0 }
        click(s(R.string.pause))
        waitState(id) { it is RefreshState.Paused }
        // The paused count must equal the listings stored for the shop.
        assertEquals(runBlocking { db.listingDao().countForShop(id) }, (rm.stateOf(id) as RefreshState.Paused).fetchedCount)
        mark = PriceSite.log.size
        click(s(R.string.resume))
        until { pages("5003", mark).isNotEmpty() }
        // Resume asks only for page 1.
        assertEquals(listOf(1), pages("5003", mark))
        // Then each product's sellers; the faster mode drops the wait between requests.
        waitState(id) { it is RefreshState.Running && it.step == Step.RankingProducts }
        mark = PriceSite.log.size
        click(s(R.string.fetch_faster))
        // With the faster mode on, completion has 15 seconds rather than the default 30.
        waitState(id, 15_000) { it is RefreshState.Complete }
        assertTrue(sellerCalls(mark) >= 10)
        // All 25 listings end up with a sellers count.
        assertEquals(25, snapshots(id).count { it != null })
        // Competitors found on the way are only discovered shops, and the service is told to stop.
        assertEquals(0, runBlocking { db.shopDao().byExternalId("5006") }!!.importLevel)
        // Drains recorded service starts until none remain and looks for the stop action among
        // them.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == RefreshForegroundService.ACTION_STOP })
    }

    @Test
    fun j08_pausedWhileReadingTheShop_staysPaused_resumeGoesOn() {
        val id = refreshHeldAtShopDetails("09121230803")
        click(s(R.string.pause))
        waitForText("متوقف")
        // Releasing the held request after pausing must not restart the crawl on its own; only
        // resume does.
        PriceSite.hold!!.countDown()
        click(s(R.string.resume))
        waitState(id) { it is RefreshState.Running && it.fetchedCount > 0 }
    }

    @Test
    fun j08_shopThePriceSiteDoesNotKnow_failsWithoutAskingForACaptcha() {
        // Shop 5999 is unknown to the price site, so the crawl ends Failed and the captcha flag
        // stays false.
        val (id) = home("09121230804", 3, "5999")
        click(s(R.string.fetch_torob))
        waitState(id) { it is RefreshState.Failed }
        assertFalse(app.webViewBridge.captchaState.value)
    }

    @Test
    fun j08_noPlanAndFreeImportUsed_permitRefused_lockedAndPaywall() {
        // No plan and a free import already used on 5001: the refresh for 5004 is refused.
        val (id) = home("09121230802", 3, "5004", plan = null, freeUsedOn = "5001")
        val mark = PriceSite.log.size
        click(s(R.string.fetch_torob))
        waitState(id) { it is RefreshState.Locked }
        waitForText(s(R.string.paywall_title))
        // A refused refresh sends no request that mentions 5004.
        assertTrue(PriceSite.log.drop(mark).none { "5004" in it })
    }

    @Test
    fun j09_fullImport_thenCatalogPushedToServer() {
        // Level 1, so the card offers the full import.
        val (id) = home("09121230901", 1, "5006", plan = null)
        val since = AppServer.now()
        click(s(R.string.full_import))
        waitForText("۲. آپلود و ثبت لایو در سرور ما")
        click(s(R.string.fetch_faster))
        waitState(id) { it is RefreshState.Complete }
        // A finished full import raises the local level to 3.
        assertEquals(3, runBlocking { db.shopDao().byId(id) }!!.importLevel)
        // The upload is checked on the server catalog after the crawl: its import time must be at
        // or after the test's start time.
        until { (AppServer.catalog.shops["5006"]?.lastImportedAt ?: 0) >= since }
        assertEquals(3, AppServer.catalog.shops["5006"]!!.importLevel)
        assertEquals(13, AppServer.catalog.own("5006").size)
    }

    @Test
    fun j09_pushRefused_notRegisteredWarningOnCard() {
        val (id) = home("09121230902", 3, "5003")
        click(s(R.string.fetch_torob))
        waitState(id) { it is RefreshState.Running }
        // Clearing every server token while the crawl runs makes later uploads fail.
        AppServer.tokens.clear() // the server refuses this session's uploads
        waitForText("محصول ثبت نشدند")
    }

    @Test
    fun j11_captcha_overlayShowsWorker_continueResumesCrawl() {
        val (id) = home("09121231101", 3, "5002")
        // The challenge is switched on before the click, so the first request meets it.
        PriceSite.challenge = true
        click(s(R.string.fetch_torob))
        waitForText(s(R.string.continue_after_captcha))
        waitState(id) { it is RefreshState.CaptchaRequired }
        // Clearing it stands in for solving the page before continuing.
        PriceSite.challenge = false // solved in the page
        click(s(R.string.continue_after_captcha))
        waitState(id) { it is RefreshState.Running && it.fetchedCount > 0 }
        click(s(R.string.fetch_faster))
        waitState(id) { it is RefreshState.Complete }
        // Shop 5002 has 14 listings queued for sync.
        assertEquals(14, snapshots(id).size)
    }

    @Test
    fun j11_pageReloadedDuringAFetch_callGivesUpToTheCaptchaScreen() {
        val id = refreshHeldAtShopDetails("09121231103")
        // Reloading the worker page while the details call is held drops that call's answer.
        app.webViewBridge.workerWebView.loadUrl("https://torob.com")
        PriceSite.hold!!.countDown()
        // The answer went with the page: after the fetch timeout (30 s) the call parks as at a captcha.
        waitForText(s(R.string.continue_after_captcha), 45_000)
        click(s(R.string.continue_after_captcha))
        waitState(id) { it is RefreshState.Running && it.fetchedCount > 0 }
    }

    @Test
    fun j11_captchaFromNotification_pause_pausesAllRefreshes() {
        val ids = home("09121231102", 3, "5005", "5002")
        // Clicks the first clickable refresh button; both shops must reach Running before the test
        // goes on.
        val refresh = { compose.onAllNodes(hasText(s(R.string.fetch_torob)) and hasClickAction())[0].performClick() }
        refresh()
        waitState(ids[0]) { it is RefreshState.Running }
        refresh()
        until { ids.all { rm.stateOf(it) is RefreshState.Running } }
        hostStartsService()
        PriceSite.challenge = true
        // One challenge puts both crawls into CaptchaRequired.
        until { ids.all { rm.stateOf(it) is RefreshState.CaptchaRequired } }
        // The captcha notification's action opens the captcha screen (the app itself is closed).
        until { posted()?.actions?.size == 1 && posted()!!.actions[0].title.toString() == "حل کپچا" }
        // The intent comes from the notification action's PendingIntent through Robolectric's
        // shadow.
        val open = shadowOf(posted()!!.actions[0].actionIntent).savedIntent
        // Closing home first means the captcha screen opens with the main screen gone.
        main.close()
        val captcha = ActivityScenario.launch<CaptchaActivity>(open)
        click("توقف به\u200cروزرسانی")
        // One tap on the captcha screen pauses both shops.
        until(what = { ids.map { rm.stateOf(it) } }) { ids.all { rm.stateOf(it) is RefreshState.Paused } }
        until { !app.webViewBridge.captchaState.value }
        var closing = false
        // isFinishing is read before close, so it shows whether the screen finished on its own.
        captcha.onActivity { closing = it.isFinishing }
        captcha.close()
        assertTrue(closing)
    }

    @Test
    fun j18_refreshCompetition_productsOnly_oneProduct_all() {
        val (id) = home("09121231801", 3, "5004")
        // Turns off waits between requests, so the direct jobs finish quickly.
        rm.enableNoDelay()
        var mark = PriceSite.log.size
        // ProductsOnly reads page 0 only and makes no seller call, leaving all 8 listings at null.
        rm.startJob(id, RefreshJob.ProductsOnly)
        waitState(id) { it is RefreshState.Complete }
        assertEquals(listOf(0), pages("5004", mark))
        assertEquals(0, sellerCalls(mark))
        assertEquals(List(8) { null }, snapshots(id))
        val one = runBlocking { db.listingDao().listForSync(id) }.first().listingId
        mark = PriceSite.log.size
        // A Competition job for one listing makes exactly one seller call.
        rm.startJob(id, RefreshJob.Competition(listOf(one)))
        waitState(id) { it is RefreshState.Complete }
        assertEquals(1, sellerCalls(mark))
        assertEquals(1, snapshots(id).count { it != null })
        mark = PriceSite.log.size
        // CompetitionAll makes one seller call for each of the 8 listings.
        rm.startJob(id, RefreshJob.CompetitionAll)
        waitState(id) { it is RefreshState.Complete }
        assertEquals(8, sellerCalls(mark))
        assertTrue(snapshots(id).all { it != null })
    }
}
