/*
 * Holds one competitor's view record for kotlinx.serialization, mapping snake_case input keys onto
 * Kotlin properties.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of these keys still decodes and takes that
 * default.
 */
@Serializable
data class CompetitorViewDto(
    @SerialName("external_id") val externalId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val city: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("shared_products") val sharedProducts: Int = 0,
    @SerialName("cheaper_count") val cheaperCount: Int = 0,
)
