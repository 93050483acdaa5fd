/*
 * Sets up the admin sync navigation destination by getting an AdminSyncViewModel built from the
 * App reference and showing AdminSyncScreen, whose back action pops the navigation back stack.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvolix.torob.App
import com.jalvolix.torob.ui.admin.AdminSyncScreen
import com.jalvolix.torob.ui.admin.AdminSyncViewModel

@Composable
internal fun AnimatedContentScope.AdminSyncNavContent(
    entry: NavBackStackEntry,
    appRef: App,
    nav: NavHostController,
) {
    // viewModel reuses an instance already held by the current ViewModelStoreOwner, so the factory
    // runs only the first time.
    val vm: AdminSyncViewModel = viewModel(factory = AdminSyncViewModel.Factory(appRef))
    // remember(nav) keeps the same back lambda across recompositions until nav changes.
    AdminSyncScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack() } })
}
