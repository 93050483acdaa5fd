package com.jalvolix.torob.ui

import androidx.navigation.NavHostController
import com.jalvolix.torob.App

/**
 * launchSingleTop stops back-to-back events from stacking a second paywall.
 */
internal suspend fun collectPaywallEvents(app: App, nav: NavHostController): Nothing =
    app.importGate.paywallEvents.collect { nav.navigate("paywall") { launchSingleTop = true } }
