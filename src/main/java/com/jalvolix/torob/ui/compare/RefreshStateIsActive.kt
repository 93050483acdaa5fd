/*
 * Counts running, queued, captcha-blocked and paused refreshes as busy; null is never busy.
 */
package com.jalvolix.torob.ui.compare

import com.jalvolix.torob.domain.refresh.RefreshState

internal fun RefreshState?.isActive(): Boolean =
    this is RefreshState.Running || this is RefreshState.Queued ||
        this is RefreshState.CaptchaRequired || this is RefreshState.Paused
