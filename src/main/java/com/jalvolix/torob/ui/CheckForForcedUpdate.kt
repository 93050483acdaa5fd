package com.jalvolix.torob.ui

import androidx.compose.runtime.MutableState
import com.jalvolix.torob.App
import com.jalvolix.torob.BuildConfig
import com.jalvolix.torob.account.api.VersionCheckResp

/** Fetches the version check from the backend and stores it when [VersionCheckResp.forceUpdate] is true. */
internal suspend fun checkForForcedUpdate(
    app: App,
    versionCheck: MutableState<VersionCheckResp?>,
) {
    // Failures are swallowed, and the state then keeps its previous value.
    runCatching {
        app.accountRepository.versionCheck(BuildConfig.VERSION_NAME)
    }.onSuccess { resp ->
        if (resp.forceUpdate) {
            // Responses without forceUpdate are never stored.
            versionCheck.value = resp
        }
    }
}
