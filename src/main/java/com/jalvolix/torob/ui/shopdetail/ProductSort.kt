/*
 * Sort options for the shop's products, each with a string key and a label resource. Most keys
 * follow the entry name, but PriceAsc uses "price" rather than "priceAsc".
 */
package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.R

enum class ProductSort(val key: String, val labelRes: Int) {
    Rank("rank", R.string.sort_by_rank),
    PriceAsc("price", R.string.sort_by_price_asc),
    PriceDesc("priceDesc", R.string.sort_by_price_desc),
    Name("name", R.string.sort_by_name),
    UpdatedDesc("updatedDesc", R.string.sort_by_updated_desc),
    UpdatedAsc("updatedAsc", R.string.sort_by_updated_asc),
}
