package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The product a sellers list belongs to. Every field has a default, so a payload missing any
 * key still decodes.
 */
@Serializable
data class ProductViewDto(
    @SerialName("random_key") val randomKey: String = "",
    val name: String = "",
    val category: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("web_url") val webUrl: String = "",
)
