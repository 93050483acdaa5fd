package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * دی‌تی‌او یک فروشنده از فهرست فروشندگان یک محصول.
 */
@Serializable
data class ProductSellerViewDto(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val city: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    /** قیمت عددی؛ در صورت نبودن null است. */
    val price: Long? = null,
    /** متن قیمت برای نمایش. */
    @SerialName("price_text") val priceText: String = "",
    @SerialName("is_available") val isAvailable: Boolean = false,
)
