package com.jalvolix.torob.domain.refresh

/** A seller's price and availability snapshot. */
data class SellerInfo(
    val shopRowId: Long,
    val isMyShop: Boolean,
    val price: Long?,
    val isAvailable: Boolean,
)
