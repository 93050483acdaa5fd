/*
 * Lazy-list item that forwards the required product and the optional listing to ProductHeaderCard,
 * which gets null when there is no listing.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvolix.torob.data.db.ListingEntity
import com.jalvolix.torob.data.db.ProductEntity

@Composable
fun LazyItemScope.ProductHeaderItem(product: ProductEntity, listing: ListingEntity?) {
    ProductHeaderCard(product = product, listing = listing)
}
