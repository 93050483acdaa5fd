/*
 * Maps the snake_case JSON keys of an externally identified entry to properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only externalId must be present; logoUrl may be null.
 */
@Serializable
data class CatalogGhostDto(
    @SerialName("external_id") val externalId: String,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("logo_url") val logoUrl: String? = null,
    val url: String = "",
)
