/*
 * Serializable bulk-resolve summary: three counts plus the item list, defaulting to zero and empty
 * when fields are missing.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class BulkResolveResult(
    val total: Int = 0,
    val matched: Int = 0,
    val unmatched: Int = 0,
    val items: List<BulkResolveItem> = emptyList(),
)
