package com.jalvolix.torob.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Wire form of one analytics event. Optional fields are left out of the JSON
 * when they are null.
 */
@Serializable
internal data class EventWire(
    val type: String,
    @SerialName("shop_ref") val shopRef: String? = null,
    @SerialName("shop_name") val shopName: String? = null,
    val props: JsonElement? = null,
    val ts: Long,
)
