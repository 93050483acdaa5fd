/*
 * Serializable resolve result whose three snake_case JSON keys map onto camelCase properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class BulkResolveItem(
    @SerialName("torob_random_key") val torobRandomKey: String = "",
    @SerialName("store_product_id") val storeProductId: String = "",
    @SerialName("store_name") val storeName: String = "",
    val matched: Boolean = false,
    val reason: String = "",
)
