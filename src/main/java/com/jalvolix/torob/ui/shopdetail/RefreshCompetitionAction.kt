/*
 * Binds a view model and one product into a no-argument callback that refreshes competition for
 * that product's listing id alone.
 */
package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.data.db.ShopProductRow

/**
 * Re-fetches a single product's competition data.
 */
internal class RefreshCompetitionAction(
    private val viewModel: ShopDetailViewModel,
    private val product: ShopProductRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCompetitionFor(listOf(product.listingId))
    }
}
