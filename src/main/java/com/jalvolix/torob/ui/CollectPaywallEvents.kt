package com.jalvolix.torob.ui

import androidx.navigation.NavHostController
import com.jalvolix.torob.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * launchSingleTop stops back-to-back events from stacking a second paywall. A denial may be
 * emitted on a worker thread, so the navigation itself runs on the main thread.
 */
internal suspend fun collectPaywallEvents(app: App, nav: NavHostController): Nothing =
    app.importGate.paywallEvents.collect {
        withContext(Dispatchers.Main.immediate) { nav.navigate("paywall") { launchSingleTop = true } }
    }
