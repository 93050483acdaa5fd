package com.jalvolix.torob.data.db

/** Canonical product (one per randomKey). */
data class ProductEntity(
    val id: Long = 0,
    val randomKey: String,
    val name: String,
    val category: String? = null,
    val imageUrl: String? = null,
    val webUrl: String? = null,
    val firstSeenAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
