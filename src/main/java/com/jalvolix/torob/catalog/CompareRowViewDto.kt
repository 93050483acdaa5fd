/*
 * Holds one row of a product price comparison, mapped to and from JSON whose snake_case keys bind
 * to the camelCase properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: numeric price, rank and
 * count fields become null, and text fields take their defaults.
 */
@Serializable
data class CompareRowViewDto(
    @SerialName("random_key") val randomKey: String = "",
    val name: String = "",
    val category: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("web_url") val webUrl: String = "",
    @SerialName("my_price") val myPrice: Long? = null,
    @SerialName("my_price_text") val myPriceText: String = "",
    @SerialName("lowest_price") val lowestPrice: Long? = null,
    @SerialName("my_rank") val myRank: Int? = null,
    @SerialName("sellers_count") val sellersCount: Int? = null,
    @SerialName("their_price") val theirPrice: Long? = null,
    @SerialName("their_price_text") val theirPriceText: String = "",
)
