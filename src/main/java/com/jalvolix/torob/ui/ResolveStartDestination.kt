/*
 * Chooses the start route from cached shop data, then runs syncMyShops with an 8-second limit and
 * chooses again from the refreshed counts.
 */
package com.jalvolix.torob.ui

import androidx.compose.runtime.MutableState
import com.jalvolix.torob.App
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun resolveStartDestination(
    app: App,
    isNetworkError: MutableState<Boolean>,
    startDest: MutableState<String>,
) {
    isNetworkError.value = false
    val shopDao = app.database.shopDao()
    val cachedMineId = shopDao.firstMineId()
    val cachedCount = shopDao.countReal()
    if (cachedMineId != null) {
        startDest.value = "shop/$cachedMineId"
    } else {
        if (cachedCount > 0) startDest.value = "home"
    }
    // A timeout yields null and is treated like success, so routing still proceeds from the
    // database.
    val result = withTimeoutOrNull(8_000L) { app.catalogRepository.syncMyShops() }
    val afterSyncMineId = shopDao.firstMineId()
    val afterSyncCount = shopDao.countReal()
    // A network error is shown only when the sync failed and nothing is stored locally.
    if (result == null || result.isSuccess || afterSyncMineId != null || afterSyncCount != 0)
        startDest.value =
            when {
                afterSyncMineId != null -> "shop/$afterSyncMineId"
                // With no owned shop and zero shops stored, the result is the wizard.
                afterSyncCount == 0 -> "wizard"
                else -> "home"
            }
    else isNetworkError.value = true
}
