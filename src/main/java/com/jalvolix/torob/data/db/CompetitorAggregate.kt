package com.jalvolix.torob.data.db

/** A competitor rolled up across every product it appears in. */
data class CompetitorAggregate(
    val externalId: String,
    val displayName: String?,
    val city: String?,
    val logoUrl: String?,
    val sharedProducts: Int,
    val cheaperCount: Int
)
