package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but label is required and has no default, so a missing key fails decoding.
 */
@Serializable
data class SubscriptionDto(
    @SerialName("user_id") val userId: Long,
    @SerialName("plan_code") val planCode: String,
    val source: String,
    @SerialName("started_at") val startedAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("seconds_left") val secondsLeft: Long,
    /** "gift" or "custom" for plans given outside the catalog; absent otherwise. */
    val label: String? = null,
)
