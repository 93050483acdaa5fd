package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.ui.account.PaywallScreen

internal class PaywallRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A purchase pops back to whichever screen pushed the paywall, which may be home, upsell or
        // profile.
        PaywallScreen(
            viewModel = activity.accountViewModel,
            onPurchased = { nav.popBackStack() },
        )
    }
}
