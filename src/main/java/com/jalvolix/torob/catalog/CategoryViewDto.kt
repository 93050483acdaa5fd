package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Minimal DTO for a category line:
 * `{ "category": "...", "product_count": N, "rank_one_count": M }`.
 */
@Serializable
data class CategoryViewDto(
  val category: String = "",
  @SerialName("product_count") val productCount: Int = 0,
  @SerialName("rank_one_count") val rankOneCount: Int = 0,
)
