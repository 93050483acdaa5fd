/*
 * Serializable request body that carries only the sku for starting a Zarinpal payment.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
data class ZarinpalInitiateReq(val sku: String)
