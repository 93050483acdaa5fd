/*
 * Serializable request body whose is_mine, archived and cost_price fields are nullable and default
 * to null, plus a non-null clear_cost flag that defaults to false.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateShopReq(
    @SerialName("is_mine") val isMine: Boolean? = null,
    val archived: Boolean? = null,
    @SerialName("cost_price") val costPrice: Long? = null,
    @SerialName("clear_cost") val clearCost: Boolean = false
)
