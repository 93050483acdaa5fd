package com.jalvolix.torob.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One product card of a shop's product list. price stays JsonElement so any JSON type decodes;
 * absent keys give null, except the sponsored flag, which defaults to false.
 */
@Serializable
data class RawProductDto(
    @SerialName("random_key") val randomKey: String? = null,
    val name1: String? = null,
    val name2: String? = null,
    val price: JsonElement? = null,
    @SerialName("price_text") val priceText: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("web_url") val webUrl: String? = null,
    /** True for a sponsored (advert) card, which is not one of the shop's own products. */
    @SerialName("is_adv") val isAdv: Boolean = false,
)
