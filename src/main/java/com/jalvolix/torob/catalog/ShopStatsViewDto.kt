package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregate counts for a shop's products. All fields default to 0 to keep the mapper tolerant of
 * partial payloads.
 */
@Serializable
data class ShopStatsViewDto(
    val total: Int = 0,
    val unavailable: Int = 0,
    @SerialName("no_competitor") val noCompetitor: Int = 0,
    @SerialName("rank_one") val rankOne: Int = 0,
    @SerialName("rank_two") val rankTwo: Int = 0,
    @SerialName("rank_three") val rankThree: Int = 0,
    @SerialName("rank_four") val rankFour: Int = 0,
    @SerialName("rank_5_10") val rank5to10: Int = 0,
    @SerialName("rank_10_plus") val rank10plus: Int = 0,
    @SerialName("needs_fix") val needsFix: Int = 0,
)
