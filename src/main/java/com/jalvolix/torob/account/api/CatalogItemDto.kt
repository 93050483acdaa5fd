/*
 * Holds one catalog entry decoded from JSON, with both amounts as Long values.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties through SerialName, and a missing has_discount key
 * decodes as false.
 */
@Serializable
data class CatalogItemDto(
    val sku: String,
    val gateway: String,
    @SerialName("original_amount") val originalAmount: Long,
    @SerialName("final_amount") val finalAmount: Long,
    val currency: String,
    @SerialName("has_discount") val hasDiscount: Boolean = false,
)
