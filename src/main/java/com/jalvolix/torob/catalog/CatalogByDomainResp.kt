/*
 * Holds the decoded shop matches; an absent shops key yields an empty list.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogByDomainResp(
    val shops: List<CatalogDomainMatchDto> = emptyList(),
)
