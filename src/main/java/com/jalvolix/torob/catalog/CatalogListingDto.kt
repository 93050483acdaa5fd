package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape for a catalog listing. A listing is keyed by
 * `(seller_external_id, product_random_key)`, carries the price (with an
 * optional `price_text`), and the optional competition-snapshot fields.
 */
@Serializable
data class CatalogListingDto(
    @SerialName("seller_external_id") val sellerExternalId: String,
    @SerialName("product_random_key") val productRandomKey: String,
    val prk: String = "",
    val price: Long? = null,
    @SerialName("price_text") val priceText: String? = null,
    @SerialName("is_available") val isAvailable: Boolean = true,
    val rank: Int? = null,
    @SerialName("sellers_count") val sellersCount: Int? = null,
    @SerialName("lowest_price") val lowestPrice: Long? = null,
    @SerialName("competition_fetched_at") val competitionFetchedAt: Long? = null,
)
