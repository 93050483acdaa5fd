package com.jalvolix.torob

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvolix.torob.data.db.AppDatabase
import com.jalvolix.torob.ui.MainActivity
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.runBlocking
import stubs.AppServer
import stubs.PriceSite
import stubs.Stubs

/**
 * Base of the app's tests: the stand-ins run in-process, Robolectric creates the real [App], and
 * [launch] starts [MainActivity] the way the host does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: App get() = ApplicationProvider.getApplicationContext()

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** Waits (pumping the main looper) until a node with [text] (substring) shows. */
    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            waitFor(timeoutMs) {
                compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not show", e)
        }
    }

    /**
     * Waits until [condition] holds, running the main looper meanwhile and moving its clock on, so
     * posted and delayed main-thread work (the worker WebView's steps among them) goes ahead.
     */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    @After
    fun endTest() {
        // A screen left open keeps Compose busy for the tests after it.
        launched.forEach { it.close() }
        // This test's crawls stop with it.
        app.refreshManager.cancelAll()
        // The stored session lives in one DataStore for the whole run: each test starts signed out.
        runBlocking { app.accountStore.clear() }
        // The stand-ins start each test from their data file and default settings.
        AppServer.reset()
        PriceSite.challenge = false
        PriceSite.failStatus = null
        PriceSite.hold?.countDown()
        PriceSite.hold = null
        // The in-memory database is a process-wide singleton; the next test's App gets a new one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() = Stubs.startOnce()
    }
}
