/*
 * Builds the shop detail destination: reads the shop id from the back-stack entry, gets a view
 * model keyed to it, and wraps navigation into the callbacks ShopDetailScreen receives.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.App
import com.jalvolix.torob.ui.shopdetail.ShopDetailScreen
import com.jalvolix.torob.ui.shopdetail.ShopDetailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShopDetailRoute(
    private val appRef: App,
    private val nav: NavHostController,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val limited: Boolean,
    private val openCaptcha: () -> Unit,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null arguments bundle renders nothing, while a bundle lacking the key yields id 0.
        val id = entry.arguments?.getLong("id") ?: return
        val vm: ShopDetailViewModel =
            viewModel(factory = ShopDetailViewModel.factory(appRef, id))
        val canBack = nav.previousBackStackEntry != null
        // When nothing is left to pop, the activity itself finishes.
        val onBack = remember(nav, activity) { { if (!nav.popBackStack()) activity.finish() } }
        // popUpTo with launchSingleTop returns to the existing home entry instead of stacking
        // another.
        val onHome = remember(nav) {
            { nav.navigate("home") { popUpTo("home"); launchSingleTop = true } }
        }
        val onOpenListing = remember(nav) { { lid: Long -> nav.navigate("listing/$lid") } }
        // navigateToShop runs inside a coroutine launched on the route's scope.
        val onOpenShopByExternalId: (String) -> Unit = remember(scope, appRef, nav) {
            { externalId: String ->
                scope.launch { navigateToShop(appRef, externalId, nav) }
            }
        }
        // In limited mode compare opens the upsell route; otherwise id 5 with external id abc
        // navigates to compare/5/abc.
        val onCompare = remember(limited, nav, id) {
            { shopExternalId: String ->
                if (limited) {
                    nav.navigate("upsell")
                } else {
                    nav.navigate("compare/$id/$shopExternalId")
                }
            }
        }
        // Also gated by limited, unlike onOpenShopByExternalId, and it launches
        // openShopByExternalId rather than navigateToShop.
        val onOpenCompetitor: (String) -> Unit = remember(limited, nav, scope, appRef) {
            { extId: String ->
                if (limited) {
                    nav.navigate("upsell")
                } else {
                    scope.launch { openShopByExternalId(appRef, extId, nav) }
                }
            }
        }
        ShopDetailScreen(
            vm,
            onBack,
            canBack,
            onHome,
            onOpenListing,
            onOpenShopByExternalId,
            onCompare,
            onOpenCompetitor,
            openCaptcha,
        )
    }
}
