/*
 * Profile screen checks against a signed-in user: the plan card with days left when a plan is set,
 * the no-subscription card otherwise, and each help and legal row. Each test signs in through
 * signIn with shop 5001 tracked so the app opens on home, then reaches the profile through
 * openProfile.
 */
package com.jalvolix.torob.account

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvolix.torob.AppTest
import org.junit.Assert.assertFalse
import org.junit.Test

class ProfileTest : AppTest() {

    @Test
    fun j22_profileShowsUserPlanAndDaysLeft() {
        // Sets a "pro" plan ending five days from now on the server user state before sign-in.
        signIn("09120002201", "5001", planCode = "pro", days = 5)
        launch().use {
            openProfile()
            // Shows the unknown-email text, since the test server keeps no email.
            waitForText("نامشخص") // the stand-in keeps no email
            waitForText("اشتراک حرفه‌ای")
            // The day count is matched with an ASCII 5, so this screen's text is not converted to
            // Persian digits.
            waitForText("5 روز باقی‌مانده")
            waitForText("قبل از پایان اشتراک تمدید کنید")
            // Checked only after the plan card has shown, so the absence is not a timing artefact.
            assertFalse(shows("حساب بدون اشتراک"))
        }
    }

    @Test
    fun j22_withoutSubscriptionTheNoSubscriptionCardShows() {
        // No plan is passed, so the user has no subscription.
        signIn("09120002202", "5001")
        launch().use {
            openProfile()
            waitForText("حساب بدون اشتراک")
            // Substring match: no "days left" text of any count may show.
            assertFalse(shows("روز باقی‌مانده"))
        }
    }

    @Test
    fun j23_eachHelpAndLegalRowOpensItsDocumentAndBackClosesIt() {
        signIn("09120002301", "5001")
        // linkedMapOf keeps insertion order, so rows are visited in this order. Two rows open the
        // same documents page.
        val rows = linkedMapOf(
            "راهنمای بخش تنظیمات" to "راهنمای کار با اپ نمونه",
            "گزارش مشکل و پشتیبانی" to "پشتیبانیِ اپ نمونه",
            "حریم خصوصی ما" to "سیاستِ حفظِ حریمِ خصوصیِ اپ نمونه",
            "دانلود مستندات" to "مستنداتِ اپ نمونه",
            "سیاست استفاده از محتوا" to "سیاستِ استفاده از محتوا در اپ نمونه",
            "متن مجوز نگارش" to "مجوزِ استفاده از اپ نمونه",
            "در باره نسخه 3.0.0" to "درباره‌ی اپ نمونه",
            "نسخه موبایل" to "مستنداتِ اپ نمونه",
        )
        launch().use {
            openProfile()
            for ((row, heading) in rows) {
                // Rows further down the list are off screen until scrolled to, and clicking needs
                // the node on screen.
                compose.onNodeWithText(row).performScrollTo().performClick()
                waitForText(heading)
                compose.onNodeWithContentDescription("بازگشت").performClick()
                // Waiting for the heading to go keeps the next row's wait from matching the page
                // just closed.
                waitFor { !shows(heading) }
            }
            // After the last back press the profile itself is showing again.
            waitForText("مشخصات کاربر")
        }
    }
}
