/*
 * Shows the upsell screen, which home opens for a limited user whose shop selection is not all
 * checked. Back pops it, and upgrading pushes the paywall on top.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.ui.account.UpsellScreen

internal class UpsellRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        UpsellScreen(
            onBack = { nav.popBackStack() },
            onUpgrade = { nav.navigate("paywall") },
        )
    }
}
