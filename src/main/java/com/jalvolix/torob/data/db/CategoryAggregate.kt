package com.jalvolix.torob.data.db

/** One category's product count and how many of those products rank first. */
data class CategoryAggregate(
    val category: String,
    val productCount: Int,
    val rankOneCount: Int
)
