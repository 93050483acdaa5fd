package com.jalvolix.torob.data.db

/**
 * Id 0 marks an unsaved listing; both timestamps default to creation time in epoch milliseconds.
 */
data class ListingEntity(
  val id: Long = 0,
  val shopId: Long,
  val productId: Long,
  val prk: String,
  val price: Long? = null,
  val priceText: String? = null,
  val isAvailable: Boolean = true,
  val costPrice: Long? = null,
  val rank: Int? = null,
  val sellersCount: Int? = null,
  val lowestPrice: Long? = null,
  val anyCompetitorUnderCost: Boolean = false,
  val competitionFetchedAt: Long? = null,
  val lastFetchedAt: Long = System.currentTimeMillis(),
  val updatedAt: Long = System.currentTimeMillis(),
)

/** True when the lowest price is strictly under the cost price; false when either is missing. */
fun isUnderCost(lowestPrice: Long?, costPrice: Long?): Boolean =
    costPrice != null && lowestPrice != null && lowestPrice < costPrice
