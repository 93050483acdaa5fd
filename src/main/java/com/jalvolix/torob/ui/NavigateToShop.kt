/*
 * Opens a locally stored shop by external id and does nothing when no local row exists.
 */
package com.jalvolix.torob.ui

import androidx.navigation.NavHostController
import com.jalvolix.torob.App

internal suspend fun navigateToShop(
    app: App,
    externalId: String,
    nav: NavHostController,
) {
    val local = app.database.shopDao().byExternalId(externalId) ?: return
    nav.navigate("shop/${local.id}")
}
