/*
 * Decodes a match flag, store product fields, a mapping id and a sync flag from snake_case JSON
 * keys.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false, an empty string or 0 instead of failing.
 */
@Serializable
data class ResolveMappingResult(
    val matched: Boolean = false,
    @SerialName("store_product_id") val storeProductId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("store_edit_url") val storeEditUrl: String = "",
    val permalink: String = "",
    @SerialName("mapping_id") val mappingId: Long = 0,
    @SerialName("needs_sync") val needsSync: Boolean = false
)
