package com.jalvolix.torob.catalog

import com.jalvolix.torob.data.db.CategoryAggregate
import com.jalvolix.torob.data.db.CompetitorAggregate
import com.jalvolix.torob.data.db.ShopProductRow
import com.jalvolix.torob.data.db.ShopStats

/**
 * A shop's view at a point in time: the header counts, the product rows, the competitor
 * aggregates, the category split, and whether the data is complete.
 */
data class ShopViewData(
    val stats: ShopStats,
    val products: List<ShopProductRow>,
    val competitors: List<CompetitorAggregate>,
    val categories: List<CategoryAggregate>,
    val complete: Boolean,
)
