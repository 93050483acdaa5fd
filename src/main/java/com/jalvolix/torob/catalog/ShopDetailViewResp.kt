/*
 * Bundles one shop with its products, stats, competitors and categories into one serializable
 * response.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is missing.
 */
@Serializable
data class ShopDetailViewResp(
    val shop: CatalogShopView = CatalogShopView(),
    val products: List<ShopProductViewDto> = emptyList(),
    val stats: ShopStatsViewDto = ShopStatsViewDto(),
    val competitors: List<CompetitorViewDto> = emptyList(),
    val categories: List<CategoryViewDto> = emptyList(),
)
