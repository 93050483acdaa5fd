/*
 * Wraps an optional lead suggestion; a missing suggestion key decodes as null.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class LeadSuggestionResp(
    val suggestion: LeadSuggestionDto? = null,
)
