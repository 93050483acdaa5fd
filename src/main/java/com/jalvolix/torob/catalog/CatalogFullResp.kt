/*
 * Decodes a catalog response built around one required shop view.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

/**
 * The three lists decode as empty when absent.
 */
@Serializable
data class CatalogFullResp(
    val shop: CatalogShopView,
    val products: List<CatalogProductDto> = emptyList(),
    val shops: List<CatalogShopRef> = emptyList(),
    val listings: List<CatalogListingDto> = emptyList(),
)
