package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON shape of one shop entry. All fields default so a partial response
 * still decodes instead of failing on a missing key.
 */
@Serializable
data class MyShopDto(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("cost_price") val costPrice: Long? = null,
    val archived: Boolean = false,
    @SerialName("added_at") val addedAt: Long = 0L,
    val available: Boolean = false,
    @SerialName("display_name") val displayName: String = "",
    val domain: String = "",
    val city: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    val url: String = "",
    @SerialName("total_products") val totalProducts: Int? = null,
    @SerialName("import_level") val importLevel: Int = 0,
    @SerialName("last_imported_at") val lastImportedAt: Long = 0L,
)
