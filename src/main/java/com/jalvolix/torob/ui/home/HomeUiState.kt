package com.jalvolix.torob.ui.home

import com.jalvolix.torob.catalog.CatalogDomainMatchDto
import com.jalvolix.torob.catalog.LeadSuggestionDto

/** UI state of the shops-home screen. */
data class HomeUiState(
    val shops: List<ShopRow> = emptyList(),
    val archivedCount: Int = 0,
    val addError: String? = null,
    val domainMatches: List<CatalogDomainMatchDto> = emptyList(),
    val leadSuggestion: LeadSuggestionDto? = null,
)
