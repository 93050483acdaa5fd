/*
 * Decodes a catalog response; a missing items key yields an empty list.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResp(val items: List<CatalogItemDto> = emptyList())
