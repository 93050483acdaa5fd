/*
 * Hosts the wizard on the activity's shared home view model and sends its shop-added events to
 * navigation.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.ui.wizard.WizardScreen

@Composable
internal fun AnimatedContentScope.WizardRoute(
    activity: MainActivity,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Keyed on Unit, this collection starts once and is cancelled when the route leaves
    // composition.
    LaunchedEffect(Unit) {
        activity.homeViewModel.addedShopNav.collect(ShopNavCollector(nav))
    }
    val hasShops = activity.homeViewModel.ui.collectAsState().value.shops.isNotEmpty()
    WizardScreen(
        vm = activity.homeViewModel,
        onFinish = if (hasShops) {
            {
                nav.navigate("home") {
                    popUpTo("wizard") { inclusive = true }
                }
            }
        } else {
            null
        },
    )
}
