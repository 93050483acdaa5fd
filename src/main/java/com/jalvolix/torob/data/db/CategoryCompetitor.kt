package com.jalvolix.torob.data.db

/** A competitor and the number of products it shares with us inside one category. */
data class CategoryCompetitor(
    val category: String,
    val externalId: String,
    val displayName: String?,
    val logoUrl: String?,
    val sharedProducts: Int
)
