package com.jalvolix.torob.account

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.jalvolix.torob.AppTest
import kotlinx.coroutines.runBlocking
import stubs.AppServer

/**
 * Signs [phone] in through the app's own repository with the stand-in's code. The user tracks
 * [myShops] on the stand-in (none marked mine), so with one the app starts on home; [planCode], when
 * given, is a plan set on the stand-in's user state by this test code alone, running [days] days.
 */
fun AppTest.signIn(phone: String, vararg myShops: String, planCode: String? = null, days: Long = 10): AppServer.User {
    val user = AppServer.user(phone)
    myShops.forEach { user.myShops[it] = AppServer.MyShop(isMine = false) }
    if (planCode != null) user.subscription = AppServer.Subscription(planCode, AppServer.now() + days * 86_400)
    runBlocking {
        app.accountRepository.requestOtp(phone)
        app.accountRepository.verifyOtp(phone, AppServer.otpCodes.getValue(user.phone))
    }
    return user
}

/** From home, the account button (HomeRoute's onOpenAccount) opens the profile. */
fun AppTest.openProfile() {
    waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("حساب کاربری")).fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithContentDescription("حساب کاربری").performClick()
    waitForText("مشخصات کاربر")
}

/** True while a node with [text] (substring) shows. */
fun AppTest.shows(text: String): Boolean =
    compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()
