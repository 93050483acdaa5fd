package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.data.db.ShopProductRow

/**
 * Requests a price edit for a shop product, identified by its random key.
 */
internal class EditPriceAction(
    private val onEditPrice: (String) -> Unit,
    private val product: ShopProductRow,
) : () -> Unit {
    override fun invoke() {
        // Price edits are keyed by randomKey, not listingId as when opening.
        onEditPrice(product.randomKey)
    }
}
