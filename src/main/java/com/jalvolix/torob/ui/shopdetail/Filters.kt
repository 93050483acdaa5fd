/*
 * Groups the search text, product sort, optional category and both bucket filters into one value.
 */
package com.jalvolix.torob.ui.shopdetail

internal data class Filters(
    val q: String,
    val sort: ProductSort,
    val cat: String?,
    val bucket: CompetitorBucket,
    val rankBucket: RankBucket,
)
