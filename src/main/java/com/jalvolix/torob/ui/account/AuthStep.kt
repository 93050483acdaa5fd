package com.jalvolix.torob.ui.account

/**
 * Sealed, so a when over the step needs no else branch.
 */
sealed interface AuthStep {
    data object EnterPhone : AuthStep
    data class EnterCode(val phone: String, val expiresInSec: Int) : AuthStep
}
