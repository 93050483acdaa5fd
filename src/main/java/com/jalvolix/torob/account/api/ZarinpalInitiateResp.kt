/*
 * Payment start reply; neither field has a default, so decoding fails when either key is absent.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ZarinpalInitiateResp(
    @SerialName("payment_url") val paymentUrl: String,
    val authority: String,
)
