/*
 * Function object that, when invoked, passes its row's shopExternalId to onOpenShop.
 */
package com.jalvolix.torob.ui.productdetail

import com.jalvolix.torob.data.db.ProductSellerRow

internal class ProductSellerClickAction(
    private val onOpenShop: (String) -> Unit,
    private val row: ProductSellerRow,
) : () -> Unit {
    override fun invoke() {
        onOpenShop(row.shopExternalId)
    }
}
