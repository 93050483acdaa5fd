/*
 * Renders one seller row of a lazy list by index. The row comes from the captured items list, but
 * its rank is computed against ui.value.sellers, which is read during composition and so can
 * differ from items. The click lambda is remembered per onOpenShop and row, so recomposition keeps
 * the same callback unless one of them changes.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jalvolix.torob.data.db.ProductSellerRow

internal class ProductSellerItem(
    private val items: List<ProductSellerRow>,
    private val onOpenShop: (ProductSellerRow) -> Unit,
    private val ui: State<ProductDetailUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val sellers = ui.value.sellers
        val rank = computeRank(row, sellers)
        SellerRow(row, rank, remember(onOpenShop, row) { { onOpenShop(row) } })
    }
}
