package com.jalvolix.torob.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Renders one list row. index must lie within items, or items[index] throws.
 */
@Composable
private fun ShopItemContent(
    scope: LazyItemScope,
    items: List<ShopRow>,
    index: Int,
    onOpenShop: (String, String?) -> Unit,
    viewModel: HomeViewModel,
    onOpenCaptcha: () -> Unit,
    noDelay: State<Boolean>,
) {
    val row = items[index]
    // Each callback targets this row's shop id. Reading noDelay.value here makes the card
    // recompose when the flag changes.
    ShopCard(
        row = row,
        webViewLocked = row.locked,
        onOpen = { onOpenShop(row.shop.id, row.shop.ixShop) },
        onFetch = { viewModel.fetchShop(row.shop.id) },
        onChooseCandidates = { viewModel.chooseCandidates(row.shop.id) },
        noDelay = noDelay.value,
        onToggleNoDelay = { viewModel.toggleTestNoDelay() },
        onToggleBiome = { viewModel.toggleBiome(row.shop.id) },
        onToggleSearch = { viewModel.toggleSearch(row.shop.id) },
        onToggleGhost = { viewModel.toggleGhost(row.shop.id) },
        onToggleChrono = { viewModel.toggleChrono(row.shop.id) },
        onSetMine = { viewModel.toggleMine(row.shop.id) },
        onOpenCaptcha = onOpenCaptcha,
    )
}
