package com.jalvolix.torob.data.db

/**
 * One product in a shop's list: product identity, locally-held [costPrice]
 * and its competition data.
 */
data class ShopProductRow(
    val listingId: Long,
    val productId: Long,
    val randomKey: String,
    val name: String,
    val category: String?,
    val imageUrl: String?,
    val webUrl: String?,
    val price: Long?,
    val priceText: String?,
    val isAvailable: Boolean,
    val costPrice: Long?,
    // Competition report:
    val rank: Int?,
    val sellersCount: Int?,
    val lowestPrice: Long?,
    val anyCompetitorUnderCost: Boolean,
    val competitionFetchedAt: Long?,
    // Freshness:
    val lastFetchedAt: Long,
)
