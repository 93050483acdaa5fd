package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.data.db.ShopProductRow

/** Opens the product detail for a shop product by its listing id. */
internal class OpenProductAction(
    private val onOpenProduct: (Long) -> Unit,
    private val product: ShopProductRow,
) : () -> Unit {
    override fun invoke() {
        // Reads listingId from the row captured when this action was built.
        onOpenProduct(product.listingId)
    }
}
