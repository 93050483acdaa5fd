/*
 * Holds the phone-and-code sign-in state as one immutable value, starting at phone entry, idle and
 * uninitialized.
 */
package com.jalvolix.torob.ui.account

import com.jalvolix.torob.account.store.AccountState

/**
 * Being a data class, updates go through copy.
 */
data class AuthUiState(
    val step: AuthStep = AuthStep.EnterPhone,
    val account: AccountState = AccountState(null, null, null, 0L),
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val initialized: Boolean = false,
    val subscriptionConfirmedActive: Boolean? = null
)
