/*
 * Describes one shop record decoded by kotlinx.serialization, where only external_id must appear
 * in the input.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults: empty strings for display_name and url, 0 for import_level,
 * and null for the nullable fields.
 */
@Serializable
data class CatalogShopDto(
    @SerialName("external_id") val externalId: String,
    @SerialName("display_name") val displayName: String = "",
    val domain: String? = null,
    val city: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val url: String = "",
    @SerialName("total_products") val totalProducts: Int? = null,
    @SerialName("import_level") val importLevel: Int = 0,
)
