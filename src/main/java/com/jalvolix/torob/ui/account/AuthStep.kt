package com.jalvolix.torob.ui.account

/**
 * Sealed, so a when over the step needs no else branch.
 */
sealed interface AuthStep {
    data object EnterPhone : AuthStep
    // A plain class: each code sent is a new step, so a resend restarts the countdown even with
    // the same phone and TTL.
    class EnterCode(val phone: String, val expiresInSec: Int) : AuthStep
}
