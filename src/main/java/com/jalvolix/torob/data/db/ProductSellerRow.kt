package com.jalvolix.torob.data.db

/**
 * Result row for the "sellers for a product" query — one row per shop
 * listing of the product.
 * Includes both my-shops and competitors.
 */
data class ProductSellerRow(
    val listingId: Long,
    val shopId: Long,
    val shopExternalId: String,
    val shopName: String,
    val shopCity: String?,
    val shopLogoUrl: String?,
    val isMyShop: Boolean,
    val prk: String,
    val price: Long?,
    val priceText: String?,
    val isAvailable: Boolean
)
