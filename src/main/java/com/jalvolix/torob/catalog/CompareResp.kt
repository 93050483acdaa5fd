/*
 * Decodes a comparison response of three CompareRowViewDto lists, mapping the JSON keys only_mine
 * and only_theirs onto camelCase fields.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a key missing from the JSON decodes to an empty list instead of
 * failing.
 */
@Serializable
data class CompareResp(
    val both: List<CompareRowViewDto> = emptyList(),
    @SerialName("only_mine") val onlyMine: List<CompareRowViewDto> = emptyList(),
    @SerialName("only_theirs") val onlyTheirs: List<CompareRowViewDto> = emptyList()
)
