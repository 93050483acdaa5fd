package com.jalvolix.torob.ui

import androidx.navigation.NavHostController

import com.jalvolix.torob.App
import com.jalvolix.torob.data.db.ShopEntity

/** Resolve an external shop id to a row id (creating the local row from the catalog summary if needed), then
 *  navigate to that shop's screen. */
internal suspend fun openShopByExternalId(appRef: App, externalId: String, nav: NavHostController) {
    val dao = appRef.database.shopDao()
    // An existing row navigates straight away, skipping the catalog lookup.
    dao.byExternalId(externalId)?.let { nav.navigate("shop/${it.id}"); return }
    // A null summary or blank name falls back to a label built from externalId.
    val s = appRef.catalogRepository.summary(externalId)
    val row = ShopEntity(
        externalId = externalId,
        displayName = s?.displayName?.ifBlank { null } ?: "فروشگاه $externalId",
        url = "https://torob.com/shop/$externalId/",
        importLevel = 0,
    )
    val inserted = dao.insertIgnore(row)
    // insertIgnore yields no positive id when the row already exists, so look it up again
    val id = if (inserted > 0) inserted else dao.byExternalId(externalId)?.id
    // If neither the insert nor the lookup gives an id, nothing navigates.
    if (id != null) nav.navigate("shop/$id")
}
