/*
 * Binds one row of a lazy shop list to a ShopCard. Each card action becomes a HomeViewModel call
 * that carries the row's shop, or the shop's id.
 */
package com.jalvolix.torob.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun ShopItemContent(
    scope: LazyItemScope,
    items: List<ShopRow>,
    index: Int,
    onOpenShop: (Long, Boolean) -> Unit,
    viewModel: HomeViewModel,
    onOpenCaptcha: () -> Unit,
    noDelay: State<Boolean>,
) {
    // Throws if index falls outside items, so the caller must pass an index from the same list.
    val row = items[index]
    // Reading noDelay.value here recomposes the item when that state changes. onOpen passes both
    // the id and isMine.
    ShopCard(
        row = row,
        gateLocked = row.locked,
        onOpen = { onOpenShop(row.shop.id, row.shop.isMine) },
        onFetch = { viewModel.quickFetch(row.shop) },
        onRefresh = { viewModel.refresh(row.shop.id) },
        onFullImport = { viewModel.fullImport(row.shop) },
        onPause = { viewModel.pause(row.shop.id) },
        onResume = { viewModel.resume(row.shop.id) },
        onRestart = { viewModel.restartFresh(row.shop.id) },
        noDelay = noDelay.value,
        onEnableNoDelay = { viewModel.enableNoDelay() },
        onSetMine = { viewModel.setAsMyShop(row.shop.id) },
        onArchive = { viewModel.archiveShop(row.shop.id) },
        onOpenCaptcha = onOpenCaptcha,
    )
}
