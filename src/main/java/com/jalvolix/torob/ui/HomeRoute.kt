/*
 * Renders the home screen with the activity's home view model and maps each of its callbacks to a
 * route on the shared controller. Reading accUi.value here subscribes this composition, so a new
 * subscription value recomposes the screen.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.ui.account.AuthUiState
import com.jalvolix.torob.ui.home.HomeScreen

internal class HomeRoute(
    private val activity: MainActivity,
    private val openCaptcha: () -> Unit,
    private val limited: Boolean,
    private val nav: NavHostController,
    private val accUi: State<AuthUiState>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        HomeScreen(
            viewModel = activity.homeViewModel,
            onOpenCaptcha = openCaptcha,
            onOpenShop = { id, allChecked ->
                if (limited && !allChecked) {
                    // Only the case of limited true with allChecked false opens upsell in place of
                    // the shop; with limited false, every shop opens at shop/$id.
                    nav.navigate("upsell")
                } else {
                    nav.navigate("shop/$id")
                }
            },
            onOpenArchived = { nav.navigate("archived") },
            onOpenAccount = { nav.navigate("profile") },
            onOpenWizard = { nav.navigate("wizard") },
            subscription = accUi.value.account.subscription,
            onOpenPaywall = { nav.navigate("paywall") },
        )
    }
}
