package com.jalvolix.torob.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Details of a shop. Every field is optional and defaults to null.
 */
@Serializable
data class ShopDetailsDto(
    val id: JsonElement? = null,
    val name: String? = null,
    @SerialName("normalize_name") val normalizeName: String? = null,
    @SerialName("shop_logo") val shopLogo: String? = null,
    val city: String? = null,
    val province: String? = null,
    val domain: String? = null,
    @SerialName("shop_type") val shopType: String? = null
)
