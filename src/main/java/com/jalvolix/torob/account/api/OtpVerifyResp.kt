/*
 * Holds a decoded JSON reply carrying a token and user; when the subscription, first_login or
 * free_import_shop keys are absent, those fields take their defaults.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyResp(
    val token: String,
    val user: UserDto,
    val subscription: SubscriptionDto? = null,
    @SerialName("first_login") val firstLogin: Boolean = false,
    @SerialName("free_import_shop") val freeImportShop: String = ""
)
