/*
 * Holds one seller entry decoded from JSON with kotlinx.serialization, keeping every field
 * optional.
 */
package com.jalvolix.torob.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Shop id and price stay raw JsonElement values, so numbers or strings both decode. Missing keys
 * become null, while a missing availability counts as true.
 */
@Serializable
data class RawSellerDto(
    @SerialName("shop_id") val shopId: JsonElement? = null,
    @SerialName("shop_name") val shopName: String? = null,
    @SerialName("shop_name2") val shopName2: String? = null,
    val name1: String? = null,
    val name2: String? = null,
    val price: JsonElement? = null,
    @SerialName("price_text") val priceText: String? = null,
    val prk: String? = null,
    val availability: Boolean = true,
    @SerialName("page_url") val pageUrl: String? = null,
)
