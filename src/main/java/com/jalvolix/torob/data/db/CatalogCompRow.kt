/*
 * One competing shop's listing of a product, carrying that shop's identity alongside the product's
 * random key.
 */
package com.jalvolix.torob.data.db

data class CatalogCompRow(
    val productId: Long,
    val sellerExternalId: String,
    val sellerName: String,
    val sellerLogo: String?,
    val sellerUrl: String,
    val productRandomKey: String,
    val prk: String,
    val price: Long?,
    val priceText: String?,
    val isAvailable: Boolean
)
