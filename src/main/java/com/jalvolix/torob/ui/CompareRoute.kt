/*
 * Builds the compare destination from two back-stack arguments, the local shop id and the external
 * id, and connects the compare screen's callbacks to navigation. Opening the rival shop runs in
 * the passed coroutine scope. If the shop is not stored locally, it first inserts a shop row built
 * from the catalog summary, then opens "shop/{id}".
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvolix.torob.App
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.ui.compare.CompareScreen
import com.jalvolix.torob.ui.compare.CompareViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.CompareRoute(
    app: App,
    nav: NavHostController,
    scope: CoroutineScope,
    backStackEntry: NavBackStackEntry,
) {
    // If either argument is missing, the route returns early and shows nothing.
    val myId = backStackEntry.arguments?.getLong("myId") ?: return
    val externalId = backStackEntry.arguments?.getString("externalId") ?: return
    val vm: CompareViewModel =
        viewModel(factory = CompareViewModel.factory(app, myId, externalId))
    CompareScreen(
        vm = vm,
        onBack = { nav.popBackStack() },
        onOpenMyShop = { nav.navigate("shop/$myId") },
        onOpenRivalShop = {
            scope.launch {
                val local = app.database.shopDao().byExternalId(externalId)
                if (local != null) {
                    nav.navigate("shop/${local.id}")
                } else {
                    // Not stored locally yet: create an entry from the catalog summary, then open it
                    val summary = app.catalogRepository.summary(externalId)
                    // A missing or blank catalog name falls back to a fixed label followed by the
                    // external id.
                    val displayName = summary?.displayName?.takeIf { it.isNotBlank() } ?: "فروشگاه $externalId"
                    val shopDao = app.database.shopDao()
                    val newId = shopDao.insertIgnore(
                        ShopEntity(
                            externalId = externalId,
                            displayName = displayName,
                            url = "https://torob.com/shop/$externalId/",
                            importLevel = 0,
                        )
                    )
                    // Only a positive insert result is used as the new id. Otherwise the row is
                    // read again by external id, and if that finds nothing, no navigation happens.
                    val finalId = if (newId > 0L) newId else shopDao.byExternalId(externalId)?.id
                    if (finalId != null) {
                        nav.navigate("shop/${finalId}")
                    }
                }
            }
        },
    )
}
