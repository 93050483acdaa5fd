package com.jalvolix.torob.data.db

/** Aggregate counts over a shop's products. */
data class ShopStats(
    val total: Int = 0,
    val rankOne: Int = 0,
    val needsFix: Int = 0,
    val underCost: Int = 0,
    val rankTwo: Int = 0,
    val rankThree: Int = 0,
    val rankFour: Int = 0,
    val rank5to10: Int = 0,
    val rank10plus: Int = 0,
    val noCompetitor: Int = 0,
    val unavailable: Int = 0,
)
