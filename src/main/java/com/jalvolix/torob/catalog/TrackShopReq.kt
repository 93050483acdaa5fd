/*
 * Serializable request body that names a shop by external_id, with is_mine defaulting to false
 * when it is not given.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackShopReq(
    @SerialName("external_id") val externalId: String,
    @SerialName("is_mine") val isMine: Boolean = false
)
