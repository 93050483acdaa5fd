package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Torob's per-product mapping, linking a Torob product (by its
 * random key) to the corresponding store product.
 */
@Serializable
data class ProductMappingDto(
    val id: Long = 0,
    @SerialName("torob_product_random_key") val torobRandomKey: String = "",
    @SerialName("store_product_id") val storeProductId: String = "",
    @SerialName("store_edit_url") val storeEditUrl: String = "",
    @SerialName("store_product_title") val storeProductTitle: String = "",
    val status: String = "",
)
