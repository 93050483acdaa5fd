/*
 * Sets up the archived-items destination by getting an ArchivedViewModel from a factory given the
 * App reference, then showing ArchivedScreen with a back action that pops the navigation back
 * stack.
 */
package com.jalvolix.torob.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvolix.torob.App
import com.jalvolix.torob.ui.archived.ArchivedScreen
import com.jalvolix.torob.ui.archived.ArchivedViewModel

@Composable
internal fun AnimatedContentScope.ArchivedNavContent(
    entry: NavBackStackEntry,
    appRef: App,
    nav: NavHostController,
) {
    // An existing view model in the current store owner is returned instead of creating one.
    val vm: ArchivedViewModel = viewModel(factory = ArchivedViewModel.factory(appRef))
    // The back callback is remembered per nav, so recomposition does not make a new lambda.
    ArchivedScreen(vm = vm, onBack = remember(nav) { { nav.popBackStack() } })
}
