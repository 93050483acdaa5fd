package com.jalvolix.torob.data.model

import kotlinx.serialization.Serializable

/**
 * A product's sellers. Defaults let a response missing the field still decode, with results empty.
 */
@Serializable
data class SellersResponseDto(
    val results: List<RawSellerDto> = emptyList(),
)
