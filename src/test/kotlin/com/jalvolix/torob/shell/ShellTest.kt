/*
 * Tests the app shell end to end against AppServer: start routing, the offline screen, phone-code
 * sign-in, the resend countdown, forced update, usage-event delivery, the crash-report user and
 * logout. Every test starts signed out. After each test the account is cleared and the
 * stub.minVersion and stub.changelog properties are removed, so state does not leak into later
 * tests. serverDown stops the server around a block, then restarts it on the same port and puts
 * the earlier users and tokens back, so a session made before the outage still works after it.
 */
package com.jalvolix.torob.shell

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.R
import com.jalvolix.torob.account.signIn
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.observability.Crash
import io.sentry.Sentry
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

/** The shell: launch, sign-in, forced update, usage events, crash reporting, sign-out (issue 5). */
class ShellTest : AppTest() {
    /**
     * Fragments of the login prompt and the offline error that the tests wait for.
     */
    private val login = "برای ورود، شمارهٔ موبایل"
    private val offline = "خطا در برقراری ارتباط با سرور"
    private val wizard get() = app.getString(R.string.add_shop_note)

    @Before
    fun signedOut() = runBlocking { app.accountStore.clear() }

    @After
    fun defaults() {
        runBlocking { app.accountStore.clear() }
        System.clearProperty("stub.minVersion")
        System.clearProperty("stub.changelog")
    }

    /**
     * 0912 plus seven random digits gives an eleven-digit number, so each test normally signs up a
     * user no other test has used.
     */
    private fun newPhone() = "0912" + (1_000_000..9_999_999).random()

    /** Runs [block] with the app server down, then brings it back on the same port with its sessions. */
    private fun <T> serverDown(block: () -> T): T {
        // Reusing the port keeps AppServer.baseUrl valid for the app; the maps are copied before
        // stop and restored after start inside finally, so a failing block still brings the server
        // back.
        val port = URI(AppServer.baseUrl).port
        val users = HashMap(AppServer.users)
        val tokens = HashMap(AppServer.tokens)
        AppServer.stop()
        try {
            return block()
        } finally {
            AppServer.start(port)
            AppServer.users.putAll(users)
            AppServer.tokens.putAll(tokens)
        }
    }

    @Test
    fun j01_signedIn_splashThenStartRoute() {
        signIn(newPhone())
        launch()
        waitForText(wizard)
    }

    @Test
    fun j01_myShopStored_startsOnItsPage() {
        signIn(newPhone())
        runBlocking {
            app.database.shopDao().insert(
                ShopEntity(externalId = "shell-mine", displayName = "فروشگاه من آزمایشی", url = "https://torob.com/shop/shell-mine/", isMine = true)
            )
        }
        launch()
        waitForText("فروشگاه من آزمایشی")
    }

    @Test
    fun j01_serverDown_offlineScreen_retryStartsOver() {
        signIn(newPhone())
        serverDown {
            launch()
            // Longer timeout for the offline screen; the retry below runs once serverDown has
            // restarted the server.
            waitForText(offline, 30_000)
        }
        compose.onNodeWithText("تلاش دوباره").performClick()
        waitForText(wizard)
    }

    @Test
    fun j02_signInByPhoneCode_wrongCodeRefused() {
        val phone = newPhone()
        val scenario = launch()
        waitForText(login)
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitForText("کد ۶ رقمی به $phone ارسال شد.")
        val code = AppServer.otpCodes.getValue(phone)
        // Enters a code that differs from the real one whichever it is, so the refusal is certain.
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "111111") "222222" else "111111")
        waitForText("کد واردشده درست نیست.")
        compose.onNodeWithText("تأیید کد و ورود").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        waitForText(wizard)
        assertNotNull(runBlocking { app.accountStore.state.first().token })
        // A relaunch keeps the session.
        scenario.close()
        launch()
        waitForText(wizard)
    }

    @Test
    fun j02_resendAfterCountdown_restartsIt() {
        launch()
        waitForText(login)
        compose.onNode(hasSetTextAction()).performTextInput(newPhone())
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitForText("ارسال دوباره تا")
        // Advances the Compose clock one second past the code's lifetime, so the countdown gives
        // way to the resend button.
        compose.mainClock.advanceTimeBy(AppServer.OTP_TTL_SEC * 1_000L + 1_000)
        waitForText("ارسال دوباره کد")
        compose.onNodeWithText("ارسال دوباره کد").performClick()
        waitForText("ارسال دوباره تا")
    }

    @Test
    fun j03_forcedUpdate_showsChangelog_buttonOpensDownload() {
        // A minimum version of 9.9.9 forces the update screen, and the changelog property supplies
        // its text.
        System.setProperty("stub.minVersion", "9.9.9")
        System.setProperty("stub.changelog", "تغییرات نسخهٔ آزمایشی")
        launch()
        waitForText("تغییرات نسخهٔ آزمایشی")
        compose.onNodeWithText("دریافت نسخهٔ تازه").performClick()
        // Drains started activities until none remain; exactly one must be ACTION_VIEW pointing at
        // the server's download path for that version.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val view = started.single { it.action == Intent.ACTION_VIEW }
        assertEquals("${AppServer.baseUrl}download/app-9.9.9.apk", view.dataString)
    }

    @Test
    fun j27_eventsQueuedWithoutToken_sentAfterSignIn() {
        launch()
        waitForText(login)
        Thread.sleep(2_500) // past the tracker's debounce
        // Before sign-in the app_open event waits in the local event table; after sign-in the
        // server must receive it with the user's id and a positive timestamp.
        val queued = runBlocking { app.database.eventDao().oldest(100) }
        assertTrue(queued.any { it.type == "app_open" })
        val user = signIn(newPhone())
        waitFor { AppServer.events.any { it.userId == user.id && it.type == "app_open" && it.ts > 0 } }
    }

    @Test
    fun j28_crashReporting_initTwice_userSetAndCleared() {
        // Init, clearing the user and a capture must leave Sentry enabled.
        Crash.init(app)
        Crash.setUser(null)
        Crash.capture(RuntimeException("test"))
        assertTrue(Sentry.isEnabled())
        val user = signIn(newPhone())
        // The scope's user id must match the signed-in id, then become null after logout.
        runBlocking { app.accountStore.state.first() }
        var id: String? = null
        Sentry.configureScope { id = it.user?.id }
        assertEquals(user.id.toString(), id)
        runBlocking { app.accountRepository.logout() }
        Sentry.configureScope { id = it.user?.id }
        assertNull(id)
    }

    @Test
    fun j29_logoutFromPaywall_returnsToLogin_serverTold() {
        signIn(newPhone())
        val token = runBlocking { app.accountStore.state.first().token }!!
        launch()
        waitForText(wizard)
        // A refresh without a plan is refused and the paywall opens; it holds the logout button.
        assertFalse(runBlocking { app.importGate.permit("shell-shop", isFullImport = false) })
        val logout = app.getString(R.string.paywall_logout)
        waitForText(logout)
        compose.onNodeWithText(logout).performScrollTo().performClick()
        waitForText(login)
        // Logout must also remove the token on the server.
        assertFalse(AppServer.tokens.containsKey(token))
    }

    @Test
    fun j29_logout_serverUnreachable_stillSignedOutLocally() {
        signIn(newPhone())
        launch()
        waitForText(wizard)
        val logout = app.getString(R.string.paywall_logout)
        serverDown {
            // With the server gone the permit fails, which also opens the paywall.
            runBlocking { app.importGate.permit("shell-shop", isFullImport = false) }
            waitForText(logout)
            compose.onNodeWithText(logout).performScrollTo().performClick()
            waitForText(login)
        }
        // With the server down during logout, the local token is still cleared.
        assertNull(runBlocking { app.accountStore.state.first().token })
    }
}
