package com.jalvolix.torob.ui

import androidx.navigation.NavHostController

import com.jalvolix.torob.App

/** Open the comparison of the user's own first shop against [competitorExternalId].
 *  No-op if "mine" has no shops yet. */
internal suspend fun openCompareForFirstMine(appRef: App, nav: NavHostController, competitorExternalId: String) {
    val mineId = appRef.database.shopDao().firstMineId()
    // The competitor is routed by external id; only the own shop needs a row id.
    if (mineId != null) nav.navigate("compare/$mineId/$competitorExternalId")
}
