/*
 * Immutable snapshot of the product detail screen: an optional listing and product, their seller
 * rows, and the refresh state; the defaults give an empty, idle state.
 */
package com.jalvolix.torob.ui.productdetail

import com.jalvolix.torob.data.db.ListingEntity
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ProductSellerRow
import com.jalvolix.torob.domain.refresh.RefreshState

data class ProductDetailUiState(
    val listing: ListingEntity? = null,
    val product: ProductEntity? = null,
    val sellers: List<ProductSellerRow> = emptyList(),
    val refreshState: RefreshState = RefreshState.Idle,
)
