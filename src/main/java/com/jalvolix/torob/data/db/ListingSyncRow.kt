/*
 * Carries one listing's ids, keys and optional cost price as a flat row.
 */
package com.jalvolix.torob.data.db

data class ListingSyncRow(
  val listingId: Long,
  val productId: Long,
  val randomKey: String,
  val prk: String,
  val costPrice: Long?,
)
