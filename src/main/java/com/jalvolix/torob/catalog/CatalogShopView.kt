/*
 * Holds one shop's catalog record for kotlinx.serialization, mapping snake_case keys onto
 * properties; every property has a default, so a key missing from the input gets that default.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so an absent value stays distinct from zero or empty; the
 * non-null ones fall back to empty strings, zero or false.
 */
@Serializable
data class CatalogShopView(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val domain: String? = null,
    val city: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val url: String = "",
    @SerialName("total_products") val totalProducts: Int? = null,
    @SerialName("import_level") val importLevel: Int = 0,
    @SerialName("last_imported_at") val lastImportedAt: Long = 0L,
    val complete: Boolean = false,
)
