/*
 * Holds one page of shop products; any missing field decodes to zero, null or an empty list.
 */
package com.jalvolix.torob.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopProductsResponseDto(
    val count: Int = 0,
    val next: String? = null,
    val previous: String? = null,
    val results: List<RawProductDto> = emptyList(),
)
