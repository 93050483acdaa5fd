/*
 * Holds the JSON reply to a catalog push, mapping snake_case keys onto Kotlin properties through
 * kotlinx.serialization.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the empty or zero defaults rather than failing.
 */
@Serializable
data class CatalogPushResp(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("last_imported_at") val lastImportedAt: Long = 0,
    @SerialName("product_count") val productCount: Int = 0,
    @SerialName("listing_count") val listingCount: Int = 0,
)
