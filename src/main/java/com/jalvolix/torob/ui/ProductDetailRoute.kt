/*
 * Shows one product's detail screen with a view model built for the id taken from the back stack
 * entry. A related seller's shop opens by launching openShopByExternalId on the coroutine scope
 * given at construction.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.App
import com.jalvolix.torob.ui.productdetail.ProductDetailScreen
import com.jalvolix.torob.ui.productdetail.ProductDetailViewModel
import kotlinx.coroutines.launch

internal class ProductDetailRoute(
    private val appRef: App,
    private val nav: NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null arguments bundle skips the screen entirely; an absent id key inside a bundle
        // yields 0, not null.
        val id = backStackEntry.arguments?.getLong("id") ?: return
        val vm: ProductDetailViewModel = viewModel(factory = ProductDetailViewModel.factory(appRef, id))
        ProductDetailScreen(
            viewModel = vm,
            onBack = { nav.popBackStack() },
            onOpenRelated = { externalId ->
                openSellerShop(scope, appRef, nav, externalId)
            },
        )
    }

    private fun openSellerShop(
        scope: kotlinx.coroutines.CoroutineScope,
        app: App,
        controller: NavHostController,
        externalId: String,
    ) {
        // Returns at once without keeping the Job; navigation happens later inside the coroutine,
        // and only while scope is still active.
        scope.launch { openShopByExternalId(app, externalId, controller) }
    }
}
