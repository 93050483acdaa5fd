/*
 * Describes one admin sync queue product for kotlinx serialization, mapping snake_case JSON keys;
 * every field except the random key and name has a default, so those keys may be absent.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSyncProductQueueItemDto(
    @SerialName("product_random_key")
    val productRandomKey: String,
    @SerialName("product_name")
    val productName: String,
    @SerialName("category")
    val category: String = "",
    @SerialName("image_url")
    val imageUrl: String = "",
    @SerialName("source_shop_count")
    val sourceShopCount: Int = 0,
    @SerialName("oldest_fetched_at")
    val oldestFetchedAt: Long = 0L
)
