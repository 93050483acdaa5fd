/*
 * Holds one suggested lead decoded from JSON, mapping snake_case keys onto camelCase properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
data class LeadSuggestionDto(
    @SerialName("lead_id")       val leadId: Long = 0,
    @SerialName("external_id")   val externalId: String = "",
    @SerialName("display_name")  val displayName: String = "",
    val domain: String = "",
    val city: String = "",
    @SerialName("logo_url")      val logoUrl: String = "",
)
