/*
 * Lazy-list item that passes the possibly null listing, unchanged, to PriceSummaryCard.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvolix.torob.data.db.ListingEntity

@Composable
fun LazyItemScope.PriceSummaryItem(listing: ListingEntity?) {
    PriceSummaryCard(listing = listing)
}
