/*
 * Navigates to "shop/<id>" for each emitted id, popping wizard and everything above it, while
 * launchSingleTop prevents a duplicate top entry.
 */
package com.jalvolix.torob.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class ShopNavCollector(
    private val nav: NavHostController,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        nav.navigate("shop/$value") {
            popUpTo("wizard") {
                inclusive = true
            }
            launchSingleTop = true
        }
    }
}
