/*
 * Shows the profile screen with the activity's account view model. Back pops this destination, and
 * buying pushes the paywall, whose purchase callback pops back here.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.ui.account.ProfileScreen

internal class ProfileRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ProfileScreen(
            viewModel = activity.accountViewModel,
            onBack = { nav.popBackStack() },
            onBuy = { nav.navigate("paywall") },
        )
    }
}
