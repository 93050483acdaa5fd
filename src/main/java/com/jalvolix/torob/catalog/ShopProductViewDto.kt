/*
 * Holds one product record that kotlinx.serialization converts to and from JSON, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, false or null instead
 * of failing; the nullable numbers keep an absent value distinct from zero.
 */
@Serializable
data class ShopProductViewDto(
    @SerialName("random_key") val randomKey: String = "",
    val name: String = "",
    val category: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("web_url") val webUrl: String = "",
    val price: Long? = null,
    @SerialName("price_text") val priceText: String = "",
    @SerialName("is_available") val isAvailable: Boolean = false,
    val rank: Int? = null,
    @SerialName("sellers_count") val sellersCount: Int? = null,
    @SerialName("lowest_price") val lowestPrice: Long? = null,
    @SerialName("competition_fetched_at") val competitionFetchedAt: Long? = null,
)
