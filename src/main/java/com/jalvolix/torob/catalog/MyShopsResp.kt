package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

/**
 * Torob response listing the seller's shops under a single
 * `shops` key.
 */
@Serializable
internal data class MyShopsResp(
    val shops: List<MyShopDto> = emptyList(),
)
