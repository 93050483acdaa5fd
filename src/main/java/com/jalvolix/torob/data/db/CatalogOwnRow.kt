/*
 * One shop's listing merged with its product's details; rank, sellersCount, lowestPrice and
 * competitionFetchedAt come from the listing and may be null.
 */
package com.jalvolix.torob.data.db

data class CatalogOwnRow(
    val productId: Long,
    val randomKey: String,
    val name: String,
    val category: String?,
    val imageUrl: String?,
    val webUrl: String?,
    val prk: String,
    val price: Long?,
    val priceText: String?,
    val isAvailable: Boolean,
    val rank: Int?,
    val sellersCount: Int?,
    val lowestPrice: Long?,
    val competitionFetchedAt: Long?
)
