/*
 * Describes one matched shop in the catalog response, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their defaults instead of failing; only city and logoUrl may be null.
 */
@Serializable
data class CatalogDomainMatchDto(
    @SerialName("external_id")   val externalId: String = "",
    @SerialName("display_name")  val displayName: String = "",
    val domain: String = "",
    val city: String? = null,
    @SerialName("logo_url")      val logoUrl: String? = null,
    val url: String = "",
    // Defaults to 0 when absent from the payload.
    @SerialName("import_level")  val importLevel: Int = 0,
)
