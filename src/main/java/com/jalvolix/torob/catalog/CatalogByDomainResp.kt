package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

// ── Catalog API ──────────────────────────────────────────────────────────────

@Serializable
data class CatalogByDomainResp(
    val shops: List<CatalogDomainMatchDto> = emptyList(),
)
