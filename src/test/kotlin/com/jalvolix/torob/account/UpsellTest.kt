/*
 * On the basic plan, opening a shop that has not been fully checked leads to the upsell screen.
 * The test follows that screen to the paywall and back twice: once with the system back and once
 * with the upsell's own back button.
 */
package com.jalvolix.torob.account

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvolix.torob.AppTest
import org.junit.Test

class UpsellTest : AppTest() {

    @Test
    fun j25_basicPlanOpensUpsellWhoseUpgradeOpensThePaywall() {
        // A "basic" plan with the default ten days, set on the server user before sign-in.
        signIn("09120002501", "5001", planCode = "basic")
        launch().use { scenario ->
            // On the basic plan, a shop not fully checked opens the upsell screen instead.
            waitForText("فروشگاه ستاره")
            compose.onNodeWithText("فروشگاه ستاره").performClick()
            waitForText("این بخش مخصوص نسخه‌ی حرفه‌ای است.")
            compose.onNodeWithText("ارتقا به حرفه‌ای — پشتیبانی").performClick()
            waitForText("ارتقا به نسخه‌ی حرفه‌ای")
            // System back goes through the activity's dispatcher, so it takes the same path as the
            // hardware back key.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForText("این بخش مخصوص نسخه‌ی حرفه‌ای است.")
            // This is the upsell's own back button, found by its text rather than by content
            // description.
            compose.onNodeWithText("بازگشت").performClick()
            // Home must show the shop again once the upsell screen is gone.
            waitFor { !shows("این بخش مخصوص نسخه‌ی حرفه‌ای است.") }
            waitForText("فروشگاه ستاره")
        }
    }
}
