/*
 * Kotlinx-serializable product record: randomKey must be present when decoding, while name and the
 * nullable fields fall back to defaults when absent.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogProductDto(
    @SerialName("random_key") val randomKey: String,
    val name: String = "",
    val category: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("web_url") val webUrl: String? = null,
)
