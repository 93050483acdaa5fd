/*
 * Skips the refresh unless the current auth state holds a non-null token.
 */
package com.jalvolix.torob.ui

import androidx.compose.runtime.State
import com.jalvolix.torob.ui.account.AuthUiState

/** When signed in, refreshes the account. */
private suspend fun refreshAccountIfSignedIn(activity: MainActivity, ui: State<AuthUiState>) {
    if (ui.value.account.token != null) {
        activity.accountViewModel.refreshAccount()
    }
}
