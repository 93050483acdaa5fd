package com.jalvolix.torob.account

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.jalvolix.torob.AppTest
import com.jalvolix.torob.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AppServer

class PaywallTest : AppTest() {

    /** The next intent the activity started (Robolectric records it on the activity). */
    private fun ActivityScenario<MainActivity>.nextStarted(): Intent? {
        var next: Intent? = null
        onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }

    private fun openPaywall() {
        openProfile()
        compose.onNodeWithText("انتخاب پلن و پرداخت").performClick()
        waitForText("ارتقا به نسخه‌ی حرفه‌ای")
    }

    @Test
    fun j24_pricesBuyOpensThePaymentPageUserStaysUnpaidUntilThePlanIsThere() {
        val user = signIn("09120002401", "5001")
        launch().use { sc ->
            openPaywall()
            // Monthly: basic and pro, rial from the stand-in shown in toman.
            waitForText("۲۹۰٬۰۰۰ تومان")
            waitForText("۴۹۰٬۰۰۰ تومان")
            // Six months: the discounted price next to the full one.
            compose.onNodeWithText("۶ماهه").performClick()
            waitForText("۱٬۷۴۰٬۰۰۰ تومان"); waitForText("۱٬۴۵۰٬۰۰۰ تومان")
            waitForText("۲٬۹۴۰٬۰۰۰ تومان"); waitForText("۲٬۴۵۰٬۰۰۰ تومان")

            while (sc.nextStarted() != null) Unit
            compose.onAllNodesWithText("خرید اشتراک")[1].performScrollTo().performClick()
            var sent: Intent? = null
            waitFor { sc.nextStarted()?.also { sent = it } != null }
            assertEquals(Intent.ACTION_VIEW, sent!!.action)
            val url = sent!!.dataString!!
            assertTrue(url, url.startsWith(AppServer.baseUrl + "pay/"))
            assertEquals("pro_6m", AppServer.payments.getValue(url.substringAfterLast('/')).sku)

            // The stand-in never pays: a recheck finds no plan.
            compose.onAllNodesWithText("بررسی مجدد اشتراک")[0].performScrollTo().performClick()
            compose.waitForIdle()
            Thread.sleep(500)
            compose.waitForIdle()
            assertNull(user.subscription)
            assertTrue(!shows("اشتراک شما فعال شد"))

            // A plan set by this test on the stand-in: the recheck reads the account again.
            user.subscription = AppServer.Subscription("pro", AppServer.now() + 30 * 86_400)
            // The clock steps by frames so the success message is seen before it times out.
            compose.mainClock.autoAdvance = false
            compose.onAllNodesWithText("بررسی مجدد اشتراک")[0].performScrollTo().performClick()
            waitFor { compose.mainClock.advanceTimeByFrame(); shows("اشتراک شما فعال شد") }
            compose.mainClock.autoAdvance = true
            // onPurchased returns to the profile, which now shows the plan.
            waitForText("اشتراک حرفه‌ای")
        }
    }

    @Test
    fun j24_aFailedPurchaseStartShowsItsMessage() {
        val user = signIn("09120002402", "5001")
        launch().use { sc ->
            openPaywall()
            waitForText("۲۹۰٬۰۰۰ تومان")
            // The session ends on the server side, so the purchase start is refused.
            AppServer.tokens.entries.removeIf { it.value === user }
            while (sc.nextStarted() != null) Unit
            compose.onAllNodesWithText("خرید اشتراک")[0].performScrollTo().performClick()
            waitForText("ابتدا وارد حساب شوید.")
            assertNull(sc.nextStarted())
        }
    }
}
