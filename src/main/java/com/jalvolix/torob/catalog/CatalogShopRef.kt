/*
 * Models a serializable shop reference whose snake_case JSON keys map onto Kotlin properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes.
 */
@Serializable
data class CatalogShopRef(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("logo_url") val logoUrl: String? = null,
    val url: String = "",
)
