package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

/**
 * پاسخ فهرست فروشندگان یک محصول، همراه با خود محصول.
 */
@Serializable
data class ProductSellersResp(
    val product: ProductViewDto = ProductViewDto(),
    val sellers: List<ProductSellerViewDto> = emptyList(),
)
