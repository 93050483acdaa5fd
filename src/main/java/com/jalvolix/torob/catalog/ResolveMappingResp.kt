/*
 * Pairs a status string with a mapping result; both fall back to defaults when missing from JSON.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class ResolveMappingResp(
    val status: String = "",
    val result: ResolveMappingResult = ResolveMappingResult()
)
