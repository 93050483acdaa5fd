package com.jalvolix.torob.data.db

/** Rank and fetch-time range of a shop's listings. */
data class ShopListingStats(
    val bestRank: Int?,
    val worstRank: Int?,
    val oldestFetched: Long?,
    val newestFetched: Long?
)
