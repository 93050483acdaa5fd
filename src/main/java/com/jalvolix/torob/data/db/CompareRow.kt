package com.jalvolix.torob.data.db

/** One product with our price and rank next to a competitor's price. */
data class CompareRow(
    val productId: Long,
    val name: String,
    val category: String?,
    val imageUrl: String?,
    val webUrl: String?,
    val myPrice: Long?,
    val myPriceText: String?,
    val lowestPrice: Long?,
    val myRank: Int?,
    val sellersCount: Int?,
    val theirPrice: Long?,
    val theirPriceText: String?
)
