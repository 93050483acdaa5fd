/*
 * Decoded current-user response; only user is required, and the other fields default when absent.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResp(
    val user: UserDto,
    val subscription: SubscriptionDto? = null,
    @SerialName("free_import_shop") val freeImportShop: String = "",
)
