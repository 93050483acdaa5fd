/*
 * Bundles one shop with its products, listings and competitor shops into one serializable payload,
 * with the last list keyed "competitor_shops".
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogPushReq(
    val shop: CatalogShopDto,
    val products: List<CatalogProductDto>,
    val listings: List<CatalogListingDto>,
    @SerialName("competitor_shops") val competitorShops: List<CatalogGhostDto>,
)
