package com.jalvolix.torob.ui

import com.jalvolix.torob.account.store.AccountState

/**
 * Declaration order fixes ordinals, so values() lists Login before Home.
 */
internal enum class Gate {
    Login,
    Home
}

/** Home once a session with its user is stored; otherwise the sign-in screens. */
internal fun gateFor(account: AccountState): Gate = if (account.isLoggedIn) Gate.Home else Gate.Login
